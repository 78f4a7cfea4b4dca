package solvitix.customize;

// The keys of the preferences node "facilities".
public class FacilitiesPreferencesEditor extends KeysPreferencesEditor {
    public FacilitiesPreferencesEditor() {
        key("selecting-type-selects-subtypes", true);
        key("auto-expand-category-trees-enabled", true);
    }
}
