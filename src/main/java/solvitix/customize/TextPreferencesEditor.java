package solvitix.customize;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.util.Language;

// The editor's text: font and tab size, and (when asked) the colours of the syntax styles (child node "syntax").
public class TextPreferencesEditor extends KeysPreferencesEditor {
    public TextPreferencesEditor(boolean withSyntax) {
        key("font-name", "Monospaced");
        key("font-size", 12);
        key("tab-size", 4);
        if (withSyntax) {
            for (Object[] style : SyntaxHighlightingFeature.STYLES) {
                key("syntax/" + style[0] + ".color", style[0] + " " + Language.getText("prefs.color"), style[1]);
                key("syntax/" + style[0] + ".bold", Language.getText("prefs.bold"), style[2]);
                key("syntax/" + style[0] + ".italic", Language.getText("prefs.italic"), style[3]);
            }
        }
    }
}
