package solvitix.customize;

// The keys of the preferences node "behavior".
public class EditorBehaviorPreferencesEditor extends KeysPreferencesEditor {
    public EditorBehaviorPreferencesEditor() {
        key("auto-indent-enabled", true);
        key("smart-tooltips-enabled", true);
    }
}
