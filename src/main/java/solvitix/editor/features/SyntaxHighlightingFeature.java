/*
 * Builds the styles and tokenizers that colour object sources and SQL, plus an editor kit that
 * decides whether lines wrap. createStyleContext adds one style per STYLES row and applies the
 * preferences once. It then re-applies all of them whenever any listened font, tab or style key
 * changes, and hands each listener's removal to the given Disposables. SourceTokenizer splits one
 * line at a time into tokens whose types index STYLES, so getStyleName maps a type straight to its
 * style name. The mode at a line's end passes to the next line through the last token type. SQL
 * styles carry a "language" attribute that SyntaxUtils.isPLSQLStyle tests.
 */
package solvitix.editor.features;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.ParagraphView;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.ViewFactory;

import solvitix.util.Disposal;

import torn.editor.syntax.DefaultTokenSet;
import torn.editor.syntax.TokenSet;
import torn.editor.syntax.Tokenizer;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;

// Syntax colouring of object sources (Palio: HTML with $-instructions, optional CSS and PL/SQL blocks) and of SQL.
// Colours come from the syntax preferences ("<style>.color" as #rrggbb, "<style>.bold", "<style>.italic"),
// the font from the text preferences ("font-name", "font-size", "tab-size").
public class SyntaxHighlightingFeature {

    // token types; a type is also the index of its style in STYLES
    static final int TEXT = 0, KEYWORD = 1, FUNCTION = 2, VARIABLE = 3, STRING = 4, LINE_COMMENT = 5, BLOCK_COMMENT = 6,
        OBJECT_REF = 7, OBJECT_CODE = 8, TAG = 9, HTML_COMMENT = 10, CSS = 11, SQL = 12, SQL_KEYWORD = 13, SQL_STRING = 14,
        SQL_COMMENT = 15;

    // style name, default colour, bold, italic
    public static final Object[][] STYLES = {
        {"NormalText", "#000000", false, false},
        {"PalioKeyword", "#000099", true, false},
        {"PalioFunction", "#006680", true, false},
        {"PalioVariable", "#7f007f", false, false},
        {"PalioString", "#008000", false, false},
        {"PalioComment", "#808080", false, true},
        {"PalioBlockComment", "#808080", false, true},
        {"ObjectReference", "#b00000", true, false},
        {"ObjectReferenceCode", "#b00000", true, false},
        {"HTMLTag", "#804000", false, false},
        {"HTMLComment", "#808080", false, true},
        {"CSS", "#008080", false, false},
        {"PLSQLText", "#303030", false, false},
        {"PLSQLKeyword", "#000099", true, false},
        {"PLSQLString", "#008000", false, false},
        {"PLSQLComment", "#808080", false, true},
    };

    /**
     * Words are stored in lower case and looked up after toLowerCase, so matching ignores case:
     * "SELECT" and "Select" both become SQL_KEYWORD.
     */
    private static final Set<String> SQL_KEYWORDS = new HashSet<>(Arrays.asList(("select from where and or not insert into "
        + "values update set delete begin end declare if then else elsif loop for while return is as null in like exists order "
        + "by group having join on union all distinct create table view procedure function exception when others commit "
        + "rollback cursor open close fetch exit varchar2 number date").split(" ")));

    /**
     * Each style is a child of the default style, so the font family, size and tab set put on the
     * default style in applyPreferences reach every style.
     */
    public static StyleContext createStyleContext(final Preferences syntaxPreferences, final Preferences textPreferences, Disposables disposables) {
        final StyleContext context = new StyleContext();
        for (Object[] style : STYLES)
            context.addStyle((String) style[0], context.getStyle(StyleContext.DEFAULT_STYLE));
        PreferenceChangeListener updater = e -> applyPreferences(context, syntaxPreferences, textPreferences);
        // Called once directly, with a null event the lambda ignores, so the context is filled
        // before it is returned.
        updater.preferenceChange(null);
        for (String key : new String[] {"font-name", "font-size", "tab-size"})
            listen(textPreferences, key, updater, disposables);
        // Listeners are registered per key: 3 text keys plus 3 keys for each of the 16 styles, 51
        // registrations in all.
        for (Object[] style : STYLES)
            for (String suffix : new String[] {".color", ".bold", ".italic"})
                listen(syntaxPreferences, style[0] + suffix, updater, disposables);
        return context;
    }

    /**
     * Pairs each registration with a disposal for the same node, key and listener, so disposing
     * the Disposables removes the listener added here.
     */
    static void listen(Preferences node, String key, PreferenceChangeListener listener, Disposables disposables) {
        node.addPreferenceChangeListener(key, listener);
        disposables.add(Disposal.preferenceChangeListenerDisposal(node, key, listener));
    }

    public static Font getFont(Preferences textPreferences) {
        // Falls back to Monospaced at 12 when the keys are unset; the font is plain, and bold and
        // italic are set per style.
        return new Font(textPreferences.getString("font-name", "Monospaced"), Font.PLAIN, textPreferences.getInt("font-size", 12));
    }

    private static void applyPreferences(StyleContext context, Preferences syntax, Preferences text) {
        Style base = context.getStyle(StyleContext.DEFAULT_STYLE);
        Font font = getFont(text);
        StyleConstants.setFontFamily(base, font.getFamily());
        StyleConstants.setFontSize(base, font.getSize());
        // The tab width in pixels is the space width times tab-size. For example, a 7 px space and
        // tab-size 4 give stops at 28, 56, and so on up to 2240 px, so only the first 80 tab
        // positions of a line are set.
        int tab = context.getFontMetrics(font).charWidth(' ') * text.getInt("tab-size", 4);
        TabStop[] stops = new TabStop[80];
        for (int i = 0; i < stops.length; i++)
            stops[i] = new TabStop(tab * (i + 1));
        StyleConstants.setTabSet(base, new TabSet(stops));
        for (int i = 0; i < STYLES.length; i++) {
            String name = (String) STYLES[i][0];
            Style style = context.getStyle(name);
            // An unparsable colour preference falls back to the row's default colour: "blue" makes
            // Color.decode throw NumberFormatException, and NormalText then gets #000000.
            try {
                StyleConstants.setForeground(style, Color.decode(syntax.getString(name + ".color", (String) STYLES[i][1])));
            } catch (NumberFormatException ex) {
                StyleConstants.setForeground(style, Color.decode((String) STYLES[i][1]));
            }
            StyleConstants.setBold(style, syntax.getBoolean(name + ".bold", (Boolean) STYLES[i][2]));
            StyleConstants.setItalic(style, syntax.getBoolean(name + ".italic", (Boolean) STYLES[i][3]));
            // Rows from SQL (12) on are the four PL/SQL styles.
            if (i >= SQL)
                style.addAttribute("language", "PLSQL");
        }
    }

    public static Tokenizer getPalioTokenizer(boolean isJPalio, boolean cssEnabled) {
        // JPalio sources get no $plsql[ blocks; the tokenizer starts in text mode.
        return new SourceTokenizer(false, !isJPalio, cssEnabled);
    }

    public static Tokenizer getPLSQLTokenizer() {
        // SQL only: every line is in SQL mode, and ']' does not end it.
        return new SourceTokenizer(true, true, false);
    }

    // A styled kit whose lines do not wrap, unless the text component's client property "line-wrap" is true.
    public static EditorKit createEditorKit() {
        return new StyledEditorKit() {
            public ViewFactory getViewFactory() {
                final ViewFactory styled = super.getViewFactory();
                // Only paragraph elements get the custom view; all other elements use the styled
                // kit's views.
                return e -> !AbstractDocument.ParagraphElementName.equals(e.getName()) ? styled.create(e) : new ParagraphView(e) {
                    protected void layout(int width, int height) {
                        // Laying out at Short.MAX_VALUE width keeps a line on one row when
                        // wrapping is off.
                        super.layout(wraps() ? width : Short.MAX_VALUE, height);
                    }

                    public float getMinimumSpan(int axis) {
                        // Without wrapping, the minimum span equals the preferred one, so the view
                        // is not squeezed below its full line length.
                        return wraps() ? super.getMinimumSpan(axis) : getPreferredSpan(axis);
                    }

                    private boolean wraps() {
                        // The property is read on each call, so changing it affects the next
                        // layout.
                        return getContainer() instanceof JComponent && Boolean.TRUE.equals(((JComponent) getContainer()).getClientProperty("line-wrap"));
                    }
                };
            }
        };
    }

    // Text mode: $// and $/* $*/ comments, $module.function, $keyword, $@variable, "strings", o-<id>, o-<code>, HTML
    // tags and comments; <style> starts CSS mode up to "</", $plsql[ SQL mode up to "]" (when enabled). A line's last
    // token type gives the mode the next line starts in; a negative type (no line before) gives the starting mode.
    static final class SourceTokenizer implements Tokenizer {
        /**
         * sqlOnly puts every line in SQL mode, sqlBlocks lets "$plsql[" open SQL mode, and css
         * lets a <style> tag open CSS mode.
         */
        private final boolean sqlOnly, sqlBlocks, css;

        SourceTokenizer(boolean sqlOnly, boolean sqlBlocks, boolean css) {
            this.sqlOnly = sqlOnly;
            this.sqlBlocks = sqlBlocks;
            this.css = css;
        }

        public String getStyleName(int tokenType) {
            return (String) STYLES[tokenType][0];
        }

        /**
         * Maps a token type to the mode it leaves. Comment and CSS types keep their own mode; any
         * SQL type, or any type in a SQL-only tokenizer, means SQL; all others mean text. A
         * negative type gives -1, which tokenizeLine's final check uses to spot a line with no
         * tokens.
         */
        private int modeOf(int type) {
            if (type < 0)
                return -1;
            if (sqlOnly || type >= SQL)
                return SQL;
            return type == BLOCK_COMMENT || type == HTML_COMMENT || type == CSS ? type : TEXT;
        }

        public TokenSet tokenizeLine(int lastTokenType, char[] s, int off, int len) {
            DefaultTokenSet tokens = new DefaultTokenSet();
            // Math.max turns a negative last type (no line before) into TEXT, so a SQL-only
            // tokenizer starts in SQL and the others start in text. last stays -1 on an empty
            // line.
            int end = off + len, p = off, mode = modeOf(Math.max(lastTokenType, TEXT)), last = -1;
            while (p < end) {
                int q, t = mode;
                char c = s[p];
                if (mode == BLOCK_COMMENT || mode == HTML_COMMENT) {
                    // A comment runs up to and including its three-character closing marker. With
                    // no marker it runs to the line end, and the mode stays a comment for the next
                    // line.
                    q = find(s, p, end, mode == BLOCK_COMMENT ? "$*/" : "-->");
                    if (q < 0) {
                        q = end;
                    } else {
                        q += 3;
                        mode = TEXT;
                    }
                } else if (mode == CSS) {
                    q = find(s, p, end, "</");
                    // When the text starts with "</", the mode returns to text and the loop
                    // re-reads the same position, so "</style>" is then read as a tag.
                    if (q == p) {
                        mode = TEXT;
                        continue;
                    }
                    if (q < 0)
                        q = end;
                } else if (mode == SQL) {
                    // A "--" comment takes the rest of the line.
                    if (starts(s, p, end, "--")) {
                        q = end;
                        t = SQL_COMMENT;
                    } else if (c == '\'') {
                        // A doubled quote is an escaped quote. For 'it''s' the loop steps over ''
                        // and stops just after the final quote; an unclosed string runs to the
                        // line end.
                        for (q = p + 1; q < end; q++)
                            if (s[q] == '\'' && (++q >= end || s[q] != '\''))
                                break;
                        t = SQL_STRING;
                    } else if (Character.isLetter(c)) {
                        q = wordEnd(s, p, end);
                        if (SQL_KEYWORDS.contains(new String(s, p, q - p).toLowerCase()))
                            t = SQL_KEYWORD;
                    } else if (c == ']' && !sqlOnly) {
                        // In a Palio source, ']' closes the $plsql[ block and is itself a text
                        // token.
                        q = p + 1;
                        t = mode = TEXT;
                    } else {
                        // Other characters run up to the next quote, dash, ']' or letter, so each
                        // of those is tried as a token start.
                        for (q = p + 1; q < end && "'-]".indexOf(s[q]) < 0 && !Character.isLetter(s[q]); q++);
                    }
                } else if (c == '$' && p + 1 < end) {
                    // A $ as the line's last character is not handled here; it falls to the
                    // plain-text branch as a one-character token.
                    char d = s[p + 1];
                    if (starts(s, p, end, "$//")) {
                        q = end;
                        t = LINE_COMMENT;
                    } else if (starts(s, p, end, "$/*")) {
                        q = p + 3;
                        t = mode = BLOCK_COMMENT;
                    } else if (d == '@') {
                        q = wordEnd(s, p + 2, end);
                        t = VARIABLE;
                    } else if (Character.isJavaIdentifierStart(d)) {
                        q = wordEnd(s, p + 1, end);
                        t = KEYWORD;
                        // A dot followed by an identifier start makes the whole run one FUNCTION
                        // token, e.g. "$html.bold". "$plsql[" has no such dot, so it is checked
                        // next.
                        if (q + 1 < end && s[q] == '.' && Character.isJavaIdentifierStart(s[q + 1])) {
                            q = wordEnd(s, q + 1, end);
                            t = FUNCTION;
                        } else if (sqlBlocks && starts(s, p, end, "$plsql[")) {
                            // wordEnd stops at '[', and q++ puts the bracket into the KEYWORD
                            // token before SQL mode starts.
                            q++;
                            mode = SQL;
                        }
                    } else {
                        // A $ followed by any other character, e.g. "$(", is a two-character
                        // keyword token.
                        q = p + 2;
                        t = KEYWORD;
                    }
                } else if (c == '"') {
                    // A backslash skips the next character, so \" does not end the string. An
                    // unclosed string, or a trailing backslash that pushes q past end, is clamped
                    // to the line end by the min below.
                    for (q = p + 1; q < end && s[q] != '"'; q++)
                        if (s[q] == '\\')
                            q++;
                    q = Math.min(q + 1, end);
                    t = STRING;
                } else if (starts(s, p, end, "<!--")) {
                    q = p + 4;
                    t = mode = HTML_COMMENT;
                } else if (c == '<' && p + 1 < end && (Character.isLetter(s[p + 1]) || s[p + 1] == '/')) {
                    // A tag stops at '>' or at '$', so a $-instruction inside a tag is coloured on
                    // its own. CSS mode starts only when the '>' is found on this line.
                    for (q = p + 1; q < end && s[q] != '>' && s[q] != '$'; q++);
                    if (q < end && s[q] == '>') {
                        q++;
                        // \b needs a word boundary after "style", so "<style type=x>" matches but
                        // "<styles>" does not.
                        if (css && new String(s, p, q - p).toLowerCase().matches("<style\\b.*"))
                            mode = CSS;
                    }
                    t = TAG;
                } else if (isReference(s, p, off, end)) {
                    for (q = p + 2; q < end && (Character.isLetterOrDigit(s[q]) || s[q] == '_' || s[q] == '.'); q++);
                    // Trailing dots are dropped, so in "o-12." the dot is left for the next token.
                    // q cannot fall below p + 3, since s[p + 2] is a letter, digit or '_'.
                    while (s[q - 1] == '.')
                        q--;
                    // An all-digit name is an id reference, e.g. "o-42"; anything else, such as
                    // "o-main" or "o-1a", is a code reference.
                    t = new String(s, p + 2, q - p - 2).matches("\\d+") ? OBJECT_REF : OBJECT_CODE;
                } else {
                    // Plain text runs up to a $, a double quote, a '<' or a reference start, which
                    // are the points where the other branches begin.
                    for (q = p + 1; q < end && "$\"<".indexOf(s[q]) < 0 && !isReference(s, q, off, end); q++);
                }
                tokens.addToken(q - p, t);
                p = q;
                last = t;
            }
            // A zero-length token records a mode that differs from what the last token's type
            // implies. A line ending in "<style>" (a TAG, implying text) gets an empty CSS token,
            // so the next line starts in CSS. An empty line gets one carrying its starting mode.
            if (modeOf(last) != mode)
                tokens.addToken(0, mode);
            return tokens;
        }

        // "o-" at the start of a word, followed by a letter, digit or '_'
        private static boolean isReference(char[] s, int p, int off, int end) {
            // The character before must not be a letter, digit, '_' or '-', so the "o-" inside
            // "info-x" or "a-o-1" is not a reference.
            return p + 2 < end && s[p] == 'o' && s[p + 1] == '-' && (Character.isLetterOrDigit(s[p + 2]) || s[p + 2] == '_')
                && (p == off || !(Character.isLetterOrDigit(s[p - 1]) || s[p - 1] == '_' || s[p - 1] == '-'));
        }

        /**
         * Returns the first index at or after p that is not a Java identifier part, or end; it
         * returns p itself when s[p] is not one.
         */
        private static int wordEnd(char[] s, int p, int end) {
            while (p < end && Character.isJavaIdentifierPart(s[p]))
                p++;
            return p;
        }

        private static boolean starts(char[] s, int p, int end, String prefix) {
            // Limiting the search to the prefix length means find can only match at p, so this is
            // a prefix test that stays within end.
            return find(s, p, Math.min(end, p + prefix.length()), prefix) == p;
        }

        /**
         * Returns the first index in [p, end) where text starts and fits wholly before end, or -1.
         */
        private static int find(char[] s, int p, int end, String text) {
            next: for (int i = p; i + text.length() <= end; i++) {
                for (int k = 0; k < text.length(); k++)
                    if (s[i + k] != text.charAt(k))
                        continue next;
                return i;
            }
            return -1;
        }
    }
}
