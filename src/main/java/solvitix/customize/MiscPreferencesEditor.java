package solvitix.customize;

// The keys of the preferences node "misc".
public class MiscPreferencesEditor extends KeysPreferencesEditor {
    public MiscPreferencesEditor() {
        key("undo-after-save-enabled", true);
    }
}
