package solvitix.customize;

// The keys of the preferences node "/gui/editor/search".
public class SearchPreferencesEditor extends KeysPreferencesEditor {
    public SearchPreferencesEditor() {
        key("case-sensitive", false);
    }
}
