package solvitix.customize;

// The keys of the preferences node "/gui/editor/features".
public class FeaturesPreferencesEditor extends KeysPreferencesEditor {
    public FeaturesPreferencesEditor() {
        key("css-syntax-highlighting-enabled", true);
        key("line-numbering-enabled", true);
    }
}
