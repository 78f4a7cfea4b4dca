// Stand-in for the torn framework's PreferencesNodeEditorFactory: gives the editor of a node, or null for none.
package torn.prefs.gui;

import torn.prefs.NodeDescription;

public interface PreferencesNodeEditorFactory {
    PreferencesNodeEditor createEditor(NodeDescription nodeDescription);
}
