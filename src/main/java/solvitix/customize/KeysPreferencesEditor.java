/*
 * Subclass constructors register keys by calling key; each call adds a form field and records the
 * key's default. load and store then walk the recorded keys in registration order, split each key
 * into a child-node path and a name, and copy values between that node and the form field with the
 * same key.
 */
package solvitix.customize;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import solvitix.util.Language;

import torn.gui.form.StandardForm;
import torn.prefs.Preferences;
import torn.prefs.gui.PreferencesNodeEditor;

// Edits keys of a preferences node in a form: a Boolean default gives a check box, an Integer a number field,
// a String a text field. A key "child/key" is a key of the child node.
abstract class KeysPreferencesEditor extends PreferencesNodeEditor {
    /**
     * Keyed by the full key, slashes included; LinkedHashMap keeps registration order, so fields
     * load and store in the order they were added.
     */
    private final StandardForm form = new StandardForm();
    private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();

    KeysPreferencesEditor() {
        add(form.getPane(), BorderLayout.NORTH);
    }

    // the label is the text "prefs.<key>"
    void key(String key, Object defaultValue) {
        key(key, Language.getText("prefs." + key), defaultValue);
    }

    void key(String key, String label, Object defaultValue) {
        defaults.put(key, defaultValue);
        if (defaultValue instanceof Boolean)
            form.addYesNoField(key, label);
        else if (defaultValue instanceof Integer)
            form.addNumericField(key, label, Integer.class, 0);
        else
            form.addStringField(key, label);
    }

    /**
     * The part before the last slash is the child path: "syntax/keyword.color" gives
     * node("syntax"); a key without a slash uses the given node itself.
     */
    private static Preferences node(Preferences node, String key) {
        int slash = key.lastIndexOf('/');
        return slash < 0 ? node : node.node(key.substring(0, slash));
    }

    /**
     * For "syntax/keyword.color" this gives "keyword.color"; with no slash, lastIndexOf is -1 and
     * the whole key is kept.
     */
    private static String name(String key) {
        return key.substring(key.lastIndexOf('/') + 1);
    }

    public void load(Preferences node) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Preferences n = node(node, entry.getKey());
            // The default's type chooses the getter, so defaults must be Boolean, Integer or
            // String; any other type reaches the String cast.
            Object d = entry.getValue();
            String k = name(entry.getKey());
            form.setField(entry.getKey(), d instanceof Boolean ? (Object) n.getBoolean(k, (Boolean) d)
                    : d instanceof Integer ? (Object) n.getInt(k, (Integer) d) : n.getString(k, (String) d));
        }
    }

    public void store(Preferences node) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Preferences n = node(node, entry.getKey());
            Object value = form.getField(entry.getKey());
            String k = name(entry.getKey());
            // The putter is chosen by the field's current value, not the default; any value other
            // than a Boolean or Integer is cast to String.
            if (value instanceof Boolean)
                n.putBoolean(k, (Boolean) value);
            else if (value instanceof Integer)
                n.putInt(k, (Integer) value);
            else
                n.putString(k, (String) value);
        }
    }
}
