// Stand-in for the torn framework's FormPreferencesNodeEditor: edits a node's keys in a form, one field per key.
package torn.prefs.gui;

import java.awt.BorderLayout;

import torn.gui.form.Form;
import torn.prefs.NodeDescription;
import torn.prefs.Preferences;

public class FormPreferencesNodeEditor extends PreferencesNodeEditor {
    private final Form form;

    public FormPreferencesNodeEditor(NodeDescription nodeDescription, Form form) {
        this.form = form;
        add(form.getPane(), BorderLayout.NORTH);
    }

    public void load(Preferences node) {
        for (Object id : form.getFields()) {
            String value = node.getString(id.toString(), null);
            if (value != null)
                form.setField(id, value);
        }
    }

    public void store(Preferences node) {
        for (Object id : form.getFields()) {
            Object value = form.getField(id);
            node.putString(id.toString(), value == null ? null : value.toString());
        }
    }
}
