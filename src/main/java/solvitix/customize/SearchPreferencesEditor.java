package solvitix.customize;

// The keys of the preferences node "search".
public class SearchPreferencesEditor extends KeysPreferencesEditor {
    public SearchPreferencesEditor() {
        key("case-sensitive", false);
        key("whole-words", false);
    }
}
