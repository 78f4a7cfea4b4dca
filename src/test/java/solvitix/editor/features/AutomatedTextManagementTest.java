/*
 * Drives the editor's line shift, line comment and block comment actions on a SyntaxDocument shown
 * in a JEditorPane. The Palio and PL/SQL tokenizers are built once from the global text
 * preferences. Each case gives its text with the selection or caret marked by '|', runs the action
 * on the event thread through invokeAndWait, and compares the resulting document text. A last case
 * checks the style of the first token when a line has no preceding line.
 */
package solvitix.editor.features;

import static org.junit.Assert.*;

import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

import org.junit.Test;

import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenSet;
import torn.editor.syntax.Tokenizer;
import torn.prefs.Preferences;
import torn.util.Disposables;

public class AutomatedTextManagementTest {
    private static final Preferences TEXT = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
    private static final StyleContext STYLES = SyntaxHighlightingFeature.createStyleContext(TEXT.node("syntax"), TEXT, new Disposables());
    private static final Tokenizer PALIO = SyntaxHighlightingFeature.getPalioTokenizer(true, true), SQL = SyntaxHighlightingFeature.getPLSQLTokenizer();

    // the text after the action on an editor holding the marked text: the selection between two '|', or the caret at one
    private static String apply(Tokenizer tokenizer, String marked, Consumer<JTextComponent> action) throws Exception {
        // A one-element array carries the text out of the lambda, which cannot assign a local
        // variable.
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                SyntaxDocument document = new SyntaxDocument(STYLES, tokenizer);
                // The markers are stripped before insertion, so every offset after the first '|'
                // shifts left by one in the real text.
                document.insertString(0, marked.replace("|", ""), null);
                JEditorPane editor = new JEditorPane();
                editor.setDocument(document);
                int start = marked.indexOf('|'), end = marked.lastIndexOf('|');
                // The second marker's index still counts the first marker, hence end - 1. E.g. "a
                // |b c| d" gives start 2 and end 6, which selects 2..5, "b c". With a single
                // marker start equals end, and only the caret is placed.
                editor.select(start, end > start ? end - 1 : start);
                action.accept(editor);
                text[0] = document.getText(0, document.getLength());
            } catch (Exception e) {
                // The exception is wrapped so it can leave the Runnable; invokeAndWait then
                // rethrows it wrapped in an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        return text[0];
    }

    @Test
    public void shiftsMoveTheSelectedLinesOrTheCaretsLine() throws Exception {
        // Each selected line gains a tab in front and keeps its own indent, so " c" becomes "\t
        // c".
        assertEquals("a\n\tb\n\t c\nd", apply(PALIO, "a\n|b\n c|\nd", AutomatedTextManagement::shiftLineRight));
        assertEquals("a\n\tb", apply(PALIO, "a\n|b", AutomatedTextManagement::shiftLineRight));
        // Shifting left removes one leading tab or space per line: "\tb" loses its tab, " c" its
        // space, and "d" has nothing to lose.
        assertEquals("b\nc\nd", apply(PALIO, "|\tb\n c\nd|", AutomatedTextManagement::shiftLineLeft));
        // With only a caret, only its own line shifts: " c" loses its space, and "\tb" on the line
        // above is left alone.
        assertEquals("\tb\nc", apply(PALIO, "\tb\n |c", AutomatedTextManagement::shiftLineLeft));
        // A read-only editor is left unchanged.
        assertEquals("a", apply(PALIO, "|a", e -> {
            e.setEditable(false);
            AutomatedTextManagement.shiftLineRight(e);
        }));
    }

    @Test
    public void lineCommentsToggleEachNonBlankLine() throws Exception {
        // The selected lines are mixed: plain lines gain "$//", the commented line loses the
        // marker together with its indent, and the empty line is skipped.
        assertEquals("$//x\n\ny\n$//z", apply(PALIO, "|x\n\n  $//y\nz|", AutomatedTextManagement::comment));
        assertEquals("a\n$//b", apply(PALIO, "a\n|b", AutomatedTextManagement::comment));
        // SQL lines are commented once and never uncommented
        assertEquals("--select 1\n--x", apply(SQL, "|select 1\n--x|", AutomatedTextManagement::comment));
    }

    @Test
    public void blockCommentsWrapOrUnwrapTheSelection() throws Exception {
        assertEquals("a $/*b c$*/ d", apply(PALIO, "a |b c| d", AutomatedTextManagement::commentBlock));
        assertEquals("a b c d", apply(PALIO, "a |$/*b c$*/| d", AutomatedTextManagement::commentBlock));
        // the wrapped text stays selected, so a second toggle unwraps it
        assertEquals("a b c d", apply(PALIO, "a |b c| d", e -> {
            AutomatedTextManagement.commentBlock(e);
            AutomatedTextManagement.commentBlock(e);
        }));
        // Without a selection there is nothing to wrap, and the text is unchanged.
        assertEquals("a b", apply(PALIO, "a |b", AutomatedTextManagement::commentBlock));
        // For SQL, the block action here line-comments the selected line with "--".
        assertEquals("--select 1", apply(SQL, "|select 1|", AutomatedTextManagement::commentBlock));
    }

    // a line with no line before it (a negative last token type) starts in the tokenizer's own mode
    @Test
    public void aFirstLineStartsInTextOrSQLMode() {
        TokenSet palio = PALIO.tokenizeLine(-1, "abc".toCharArray(), 0, 3), sql = SQL.tokenizeLine(-1, "select".toCharArray(), 0, 6);
        assertEquals("NormalText", PALIO.getStyleName(palio.getTokenType(0)));
        assertEquals("PLSQLKeyword", SQL.getStyleName(sql.getTokenType(0)));
    }
}
