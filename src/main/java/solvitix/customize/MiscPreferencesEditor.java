package solvitix.customize;

// The keys of the preferences node "/gui/editor/misc".
public class MiscPreferencesEditor extends KeysPreferencesEditor {
    public MiscPreferencesEditor() {
        key("undo-after-save-enabled", true);
    }
}
