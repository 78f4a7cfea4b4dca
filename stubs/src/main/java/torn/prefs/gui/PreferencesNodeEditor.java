// Stand-in for the torn framework's PreferencesNodeEditor: a pane editing the keys of one Preferences node.
package torn.prefs.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import torn.prefs.Preferences;

public abstract class PreferencesNodeEditor extends JPanel {
    public PreferencesNodeEditor() {
        super(new BorderLayout());
    }

    // Shows the node's stored values.
    public abstract void load(Preferences node);

    // Writes the shown values into the node.
    public abstract void store(Preferences node);
}
