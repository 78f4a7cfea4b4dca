/*
 * installAllFeatures sets the syntax editor kit, adds undo, redo and smart tool tips, then stores
 * each feature as a named action in the editor's ActionMap, binding a key in its InputMap when the
 * action has an accelerator. Switches and font size go through static preference nodes shared by
 * every editor, and listeners on those nodes apply stored values to this editor when they change.
 * One Search object per editor keeps the last searched text across find, find next and replace.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleContext;

import solvitix.project.Session;
import solvitix.util.DescriptionResolver;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.util.Messages;

import torn.editor.gutter.Gutter;
import torn.gui.ExtendedAction;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;

// Installs the editing features of the object source editor and registers their actions in its ActionMap.
public class Features {
    /**
     * Static, so all editors read and write the same preference nodes.
     */
    private static final Preferences text = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
    private static final Preferences features = Preferences.getGlobalInstance().node("/gui/editor/features");
    private static final Preferences search = Preferences.getGlobalInstance().node("/gui/editor/search");
    private static final int CTRL = KeyEvent.CTRL_DOWN_MASK;

    public static void installAllFeatures(Session session, final JEditorPane editor, StyleContext styleContext,
            final Gutter gutter, DescriptionResolver describer, Disposables disposables) {
        // Runs first because JEditorPane.setEditorKit installs a new document from the kit, and
        // the features below attach to the editor's current document.
        editor.setEditorKit(SyntaxHighlightingFeature.createEditorKit());
        UndoRedoFeature.install(editor);
        SmartToolTipFeature.install(editor, describer);
        put(editor, "shift-line-left", AutomatedTextManagement.shiftLineLeftAction(editor));
        put(editor, "shift-line-right", AutomatedTextManagement.shiftLineRightAction(editor));
        put(editor, "comment", AutomatedTextManagement.commentAction(editor));
        put(editor, "commentBlock", AutomatedTextManagement.commentBlockAction(editor));
        for (String name : new String[] {DefaultEditorKit.copyAction, DefaultEditorKit.cutAction, DefaultEditorKit.pasteAction}) {
            // The original action is fetched before put replaces it under the same name; fetched
            // afterwards, the wrapper would call itself.
            final Action action = editor.getActionMap().get(name);
            // No key stroke is given, so these wrappers only replace the actions and leave the
            // existing key bindings in place.
            put(editor, name, "editor." + name, null, () -> action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, name)));
        }
        // The four actions share one Search, so find next reuses the text given to find or
        // replace.
        final Search finder = new Search(editor);
        put(editor, "find-text", "editor.find-text", KeyStroke.getKeyStroke(KeyEvent.VK_F, CTRL), finder::find);
        put(editor, "find-next", "editor.find-next", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), finder::findNext);
        put(editor, "search-and-replace", "editor.search-and-replace", KeyStroke.getKeyStroke(KeyEvent.VK_R, CTRL), finder::replace);
        put(editor, "go-to-line", "editor.go-to-line", KeyStroke.getKeyStroke(KeyEvent.VK_G, CTRL), finder::goToLine);

        // The gutter's visibility follows "line-numbering-enabled", which is on by default.
        putSwitch(editor, "line-numbering-menu", "line-numbering-enabled", true, "editor.line-numbering", gutter::setVisible, disposables);
        putSwitch(editor, "line-wrap-menu", "line-wrap-enabled", false, "editor.line-wrap", on -> {
            editor.putClientProperty("line-wrap", on);
            // lays the lines out again
            editor.getUI().getRootView(editor).getView(0).preferenceChanged(null, true, true);
        }, disposables);

        putMenu(editor, "quick-font-size-adjust-menu", "editor.font-size",
            action("editor.font-size.larger", () -> text.putInt("font-size", text.getInt("font-size", 12) + 1)),
            action("editor.font-size.smaller", () -> text.putInt("font-size", Math.max(6, text.getInt("font-size", 12) - 1))));
        putMenu(editor, "html-text-conversion-menu", "editor.html-conversion",
            TextTransformFeature.action(editor, "editor.html-conversion.to", TextTransformFeature::toHtml),
            TextTransformFeature.action(editor, "editor.html-conversion.from", TextTransformFeature::fromHtml));
        putMenu(editor, "plsql-text-conversion-menu", "editor.plsql-conversion",
            TextTransformFeature.action(editor, "editor.plsql-conversion.to", TextTransformFeature::toPlsql),
            TextTransformFeature.action(editor, "editor.plsql-conversion.from", TextTransformFeature::fromPlsql));
        put(editor, "jump-to-related-token", "editor.jump-to-related-token", null, () -> jumpToRelatedToken(editor));

        // Runs once now so the editor starts with the stored font, and afterwards whenever the
        // font name or size changes.
        PreferenceChangeListener fontUpdater = e -> editor.setFont(SyntaxHighlightingFeature.getFont(text));
        fontUpdater.preferenceChange(null);
        SyntaxHighlightingFeature.listen(text, "font-name", fontUpdater, disposables);
        SyntaxHighlightingFeature.listen(text, "font-size", fontUpdater, disposables);
    }

    private static void put(JTextComponent textComponent, String name, Action action) {
        textComponent.getActionMap().put(name, action);
        // Only actions with an accelerator get a key binding; without one, the action goes into
        // the action map only.
        KeyStroke key = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
        if (key != null)
            textComponent.getInputMap().put(key, name);
    }

    private static Action action(String textKey, final Runnable command) {
        return new ExtendedAction(Language.getText(textKey)) {
            public void actionPerformed(ActionEvent e) {
                command.run();
            }
        };
    }

    // switches the "/gui/editor/features" preference on and off, applying each state; the action's name tells what it will do
    private static void putSwitch(JTextComponent textComponent, String name, final String key, final boolean defaultValue,
            final String textKey, final Consumer<Boolean> apply, Disposables disposables) {
        final Action action = new ExtendedAction() {
            public void actionPerformed(ActionEvent e) {
                // Only flips the stored value; the updater below applies the new state.
                features.putBoolean(key, !features.getBoolean(key, defaultValue));
            }
        };
        PreferenceChangeListener updater = e -> {
            boolean on = features.getBoolean(key, defaultValue);
            action.putValue(Action.NAME, Language.getText(textKey + (on ? ".off" : ".on")));
            apply.accept(on);
        };
        // Runs once now so the stored state and the matching action name are applied before any
        // change.
        updater.preferenceChange(null);
        SyntaxHighlightingFeature.listen(features, key, updater, disposables);
        textComponent.getActionMap().put(name, action);
    }

    // an action that the menus show as a submenu of the two items
    private static void putMenu(JTextComponent textComponent, String name, String textKey, Action first, Action second) {
        // Performing the menu action does nothing; it only carries its name and the two items.
        Action menu = action(textKey, () -> { });
        menu.putValue("SubMenu", new Object[] {menu.getValue(Action.NAME), first, second});
        textComponent.getActionMap().put(name, menu);
    }

    // moves the caret to the bracket matching the one at the caret, or else the one just before it
    private static void jumpToRelatedToken(JTextComponent editor) {
        String s = Utils.getText(editor.getDocument()), brackets = "()[]{}";
        int caret = editor.getCaretPosition();
        // A bracket at the caret is preferred; otherwise the character before the caret is used,
        // as when the caret stands just after ')'.
        int at = caret < s.length() && brackets.indexOf(s.charAt(caret)) >= 0 ? caret : caret - 1;
        // at is -1 when the caret is at 0 with no bracket there, and k is -1 for any non-bracket,
        // so nothing happens.
        int k = at >= 0 ? brackets.indexOf(s.charAt(at)) : -1;
        if (k < 0)
            return;
        // Even indexes in brackets are openers, scanned forward, and odd ones are closers, scanned
        // backward; brackets.charAt(k + step) is the partner in both cases. In "f(a[1])" with the
        // caret at 1, '(' gives k 0, depth is 1 at index 1 and returns to 0 at ')' on index 6,
        // ignoring '[' and ']', so the caret moves to 6. Without a partner the loop ends and the
        // caret stays.
        int step = k % 2 == 0 ? 1 : -1, depth = 0;
        for (int i = at; i >= 0 && i < s.length(); i += step) {
            if (s.charAt(i) == brackets.charAt(k))
                depth++;
            else if (s.charAt(i) == brackets.charAt(k + step))
                depth--;
            if (depth == 0) {
                editor.setCaretPosition(i);
                return;
            }
        }
    }

    private static void put(JTextComponent textComponent, String name, String textKey, KeyStroke key, Runnable command) {
        Action action = action(textKey, command);
        action.putValue(Action.ACCELERATOR_KEY, key);
        put(textComponent, name, action);
    }

    // Find, find next, replace all and go to line; case sensitive when "/gui/editor/search" "case-sensitive" is on.
    static final class Search {
        private final JTextComponent editor;
        private String last;

        Search(JTextComponent editor) {
            this.editor = editor;
        }

        void find() {
            String s = JOptionPane.showInputDialog(editor, Language.getText("editor.find-text.prompt"),
                editor.getSelectedText() != null ? editor.getSelectedText() : last);
            // Cancel, which returns null, or empty input leaves last unchanged.
            if (s != null && s.length() > 0) {
                last = s;
                findNext();
            }
        }

        void findNext() {
            if (last == null) {
                find();
                return;
            }
            String s = Utils.getText(editor.getDocument());
            // Searching from the selection end continues past a selected hit; if nothing follows,
            // the search wraps to the start, and the message appears only when the whole text has
            // no hit.
            int i = indexOf(s, editor.getSelectionEnd());
            if (i < 0)
                i = indexOf(s, 0);
            if (i < 0)
                Messages.showInfoMessage(editor, Language.getText("editor.text-not-found", last));
            else
                editor.select(i, i + last.length());
        }

        void replace() {
            // Read-only or disabled editors are left unchanged.
            if (!editor.isEditable() || !editor.isEnabled())
                return;
            JTextField what = new JTextField(last, 20), with = new JTextField(20);
            Object[] fields = {Language.getText("editor.find-text.prompt"), what, Language.getText("editor.replace-with"), with};
            if (JOptionPane.showConfirmDialog(editor, fields, Language.getText("editor.search-and-replace"), JOptionPane.OK_CANCEL_OPTION)
                    != JOptionPane.OK_OPTION || what.getText().isEmpty())
                return;
            last = what.getText();
            String s = Utils.getText(editor.getDocument());
            List<Integer> found = new ArrayList<>();
            // Each search resumes after the previous match, so hits never overlap: "aa" in "aaaa"
            // is found at 0 and 2. All offsets come from the text before any change.
            for (int i = indexOf(s, 0); i >= 0; i = indexOf(s, i + last.length()))
                found.add(i);
            Document document = editor.getDocument();
            try {
                // Works from the last match to the first, so a replacement of another length never
                // shifts the offsets of matches still to be replaced.
                for (int k = found.size() - 1; k >= 0; k--) {
                    document.remove(found.get(k), last.length());
                    document.insertString(found.get(k), with.getText(), null);
                }
            } catch (BadLocationException ex) {
                // cannot happen: the places were just found
            }
            // Reports the number of replacements, 0 when nothing matched.
            Messages.showInfoMessage(editor, Language.getText("editor.replaced", String.valueOf(found.size())));
        }

        void goToLine() {
            String s = JOptionPane.showInputDialog(editor, Language.getText("editor.go-to-line.prompt"));
            // Only digits after trimming are accepted; signs and other text are ignored.
            if (s == null || !s.trim().matches("\\d+"))
                return;
            Element root = editor.getDocument().getDefaultRootElement();
            // The 1-based line is made 0-based and clamped: "0" goes to the first line, and a
            // number past the end goes to the last line.
            int line = Math.max(0, Math.min(Integer.parseInt(s.trim()) - 1, root.getElementCount() - 1));
            editor.setCaretPosition(root.getElement(line).getStartOffset());
        }

        private int indexOf(String s, int from) {
            // Read at each call, so a changed setting applies to the next search.
            boolean ignoreCase = !search.getBoolean("case-sensitive", false);
            // The loop stops once fewer characters than the search text remain, so a start beyond
            // the end gives -1.
            for (int i = from; i + last.length() <= s.length(); i++)
                if (s.regionMatches(ignoreCase, i, last, 0, last.length()))
                    return i;
            return -1;
        }
    }
}
