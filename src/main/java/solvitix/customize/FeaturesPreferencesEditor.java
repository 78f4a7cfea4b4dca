package solvitix.customize;

// The keys of the preferences node "features".
public class FeaturesPreferencesEditor extends KeysPreferencesEditor {
    public FeaturesPreferencesEditor() {
        key("css-syntax-highlighting-enabled", true);
    }
}
