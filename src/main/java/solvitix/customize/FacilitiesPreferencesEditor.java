package solvitix.customize;

// The keys of the preferences node "/gui/facilities".
public class FacilitiesPreferencesEditor extends KeysPreferencesEditor {
    public FacilitiesPreferencesEditor() {
        key("selecting-type-selects-subtypes", true);
        key("auto-expand-category-trees-enabled", true);
        key("editor-history-size", 50);
    }
}
