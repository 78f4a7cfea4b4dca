/*
 * Every action here works on the current selection: it does nothing when the component is not
 * editable or nothing is selected, and otherwise replaces the selection with the transformed text
 * and selects the result. The string functions form pairs, HTML escaping and its reverse and SQL
 * string quoting and its reverse, plus case changes.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.util.function.UnaryOperator;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

import solvitix.util.Language;

import torn.gui.ExtendedAction;

// Actions that replace the selected text by a transformation of it.
public class TextTransformFeature {

    public static Object[] createTextTransformActions(JTextComponent textComponent) {
        return new Object[] {
            action(textComponent, "editor.transform.upper-case", String::toUpperCase),
            action(textComponent, "editor.transform.lower-case", String::toLowerCase),
            action(textComponent, "editor.transform.capitalize", TextTransformFeature::capitalize),
        };
    }

    static Action action(final JTextComponent textComponent, String textKey, final UnaryOperator<String> transformation) {
        return new ExtendedAction(Language.getText(textKey)) {
            public void actionPerformed(ActionEvent e) {
                int start = textComponent.getSelectionStart();
                if (!textComponent.isEditable() || start == textComponent.getSelectionEnd())
                    return;
                String text = transformation.apply(textComponent.getSelectedText());
                textComponent.replaceSelection(text);
                // The result is selected from the old start: "abc" at offset 10 made upper case
                // leaves offsets 10 to 13 selected.
                textComponent.select(start, start + text.length());
            }
        };
    }

    static String toHtml(String s) {
        // '&' goes first, so entities made by the later replacements are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String fromHtml(String s) {
        // "&amp;" goes last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    static String toPlsql(String s) {
        // Doubles each quote and wraps the text in quotes: it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    static String fromPlsql(String s) {
        // The outer quotes are removed only when both are present; a lone quote, length 1, is
        // kept.
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
            s = s.substring(1, s.length() - 1);
        return s.replace("''", "'");
    }

    private static String capitalize(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++)
            c[i] = i == 0 || !Character.isLetterOrDigit(c[i - 1]) ? Character.toUpperCase(c[i]) : Character.toLowerCase(c[i]);
        return new String(c);
    }
}
