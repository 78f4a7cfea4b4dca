/*
 * Drives the Object Manager's content editor in a logged-on session and checks the results both in
 * the window and in the server's stored rows. The `@Before` method opens the manager, keeps the
 * editor's text component, and adds a context listener that counts committed transactions. The
 * `save` helper waits on that counter, so an assertion only reads server data after the commit
 * notice has reached the session. Edits go through the event thread by typing, by named actions
 * from the component's action map, by the main menus or by the popup. Tests that change global
 * editor preferences reset them to null in `finally` blocks, and `closeAll` ends the session after
 * each test.
 */
package solvitix.modules;

import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.application.config.CommonPreferences;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonTree;
import palio.services.designer.PalioMetaData;
import solvitix.editor.EditorStatusLine;
import solvitix.editor.ObjectContentEditor;
import solvitix.editor.ObjectTabbedEditor;
import solvitix.main.MainFrame;
import solvitix.modules.object.ObjectTabbedFeatures;
import solvitix.prefs.ObjectTabsConfiguration;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import solvitix.util.Utils;
import standin.ServerFixture;
import torn.editor.gutter.Gutter;
import torn.editor.syntax.SyntaxDocument;
import torn.gui.GUIUtils;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.framework.transaction.TransactionNotice;
import torn.prefs.Preferences;

public class ObjectEditingTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    /**
     * The stored text of object 3. Typing at offset 0 puts text in front of it, so typing "A"
     * yields "A" + `MENU`.
     */
    private static final String MENU = "$=(@separator, \"|\")\n<p>Home $@separator About $@separator Contact</p>\n";
    private ObjectManager manager;
    private JEditorPane text;
    /**
     * Counts the `transactionCommited` notices received since `open` added the listener; `save`
     * compares it before and after.
     */
    private final AtomicInteger commits = new AtomicInteger();

    @Before
    public void open() throws Exception {
        // This also sets the shared static `session` that the fixture helpers `menu`, `bold` and
        // `tabs` read.
        manager = ObjectManagerFixture.open(server);
        // Fetched once and reused after every `show`. The tests rely on this one component editing
        // whichever object is currently shown: typing "B" after showing object 4 changes object 4.
        text = edt(() -> (JEditorPane) manager.getContentEditor().getEditor().getTextComponent());
        session.palio().context().addContextListener(new ContextListener() {
            public void transactionCommited(TransactionNotice notice) {
                commits.incrementAndGet();
            }

            public void contextClosed() {
            }

            public void contextOpened() {
            }
        });
    }

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    private OmeaObject stored(long key) throws Exception {
        // Reads the object's row straight from the server, so it reflects only committed saves,
        // not the editor's state.
        return server.demo().get(PalioMetaData.objects().getObjectId(key));
    }

    private String content(long key) throws Exception {
        // Follows the object's "tag" reference to the row holding its saved text.
        return (String) server.demo().get(stored(key).getReference("tag")).getAttribute("content");
    }

    // types the text at the start of the editor
    private void type(String s) throws Exception {
        edt(() -> {
            // Moving the caret also clears any selection, so `replaceSelection` inserts the text
            // in insert mode. In overwrite mode it replaces the characters that follow: "xy" over
            // "$=(@" gives "xy(@".
            text.setCaretPosition(0);
            text.replaceSelection(s);
            return null;
        });
    }

    private void waitText(String prefix) throws Exception {
        // Polls until the editor's whole text starts with the prefix. It suits changes that arrive
        // asynchronously, such as the reload after a cancel or an undo.
        waitFor(() -> edt(() -> manager.getContentEditor().getEditor().getText().startsWith(prefix)));
    }

    private void select(int start, int end) throws Exception {
        edt(() -> {
            text.select(start, end);
            return null;
        });
    }

    private void act(String action) throws Exception {
        edt(() -> {
            // Runs the named action of the text component as if it were bound to a key. An unknown
            // name gives a null action, and the resulting exception is rethrown on the test thread
            // by `edt`.
            text.getActionMap().get(action).actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, action));
            return null;
        });
    }

    private void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    // performs the save, and waits until the editor has had the server's notice of the commit (it reloads the objects)
    private void save(Runnable action) throws Exception {
        // Read before the action is queued, so a commit that arrives quickly is still counted as
        // newer.
        int before = commits.get();
        later(action);
        waitFor(() -> commits.get() > before);
        // An empty call on the event thread returns only after the events queued before it have
        // run, including the editor's reload triggered by the commit notice.
        edt(() -> null);
    }

    // whether the navigator shows the object in bold
    private boolean bold(long key) throws Exception {
        return edt(() -> {
            JTree tree = all(MainFrame.getFrame(session), CommonTree.class).get(0);
            // Renders the object's id as a leaf through the navigator's renderer, without needing
            // the node to be visible or expanded. The bold font is the modified marker.
            return tree.getCellRenderer().getTreeCellRendererComponent(tree, PalioMetaData.objects().getObjectId(key), false, false, true, 0, false).getFont().isBold();
        });
    }

    private ObjectTabbedFeatures tabs() throws Exception {
        return edt(() -> all(MainFrame.getFrame(session), ObjectTabbedFeatures.class).get(0));
    }

    // the name field of the properties tab
    private JTextField name() throws Exception {
        ObjectTabbedFeatures tabs = tabs();
        // Tab 0 is the properties tab, and its second text field is taken as the name, which
        // depends on the component order.
        return edt(() -> all((Container) tabs.getComponentAt(0), JTextField.class).get(1));
    }

    @Test
    public void objectsAreSavedOrCancelledOneOrAllAndShownBoldWhileModified() throws Exception {
        // Trace: "A" goes into object 3 and "B" into object 4, and `saveAll` writes both. Object
        // 4's text also begins with "$=", hence "B$=". Then "C" is saved alone with `save`, giving
        // "CB$=". "D" is cancelled for the current object only, and "E"/"F" are cancelled together
        // with `cancelAllChanges`.
        show(manager, 3);
        type("A");
        waitFor(() -> bold(3));
        show(manager, 4);
        type("B");
        save(manager::saveAll);
        assertTrue(content(3).equals("A" + MENU) && content(4).startsWith("B$="));
        assertFalse(bold(3) || bold(4));
        type("C");
        save(manager::save);
        assertTrue(content(4).startsWith("CB$="));
        type("D");
        later(manager::cancelChanges);
        // Cancelling asks for confirmation in a modal dialog, which is why it was queued with
        // `later`; the Yes button is clicked from the test thread.
        answer("Yes");
        waitText("CB$=");
        type("E");
        show(manager, 3);
        type("F");
        later(manager::cancelAllChanges);
        answer("Yes");
        waitText("A$=");
        show(manager, 4);
        waitText("CB$=");
        waitFor(() -> !bold(3) && !bold(4));
    }

    @Test
    public void aCloneViewEditsTheSameTextAndSavesIt() throws Exception {
        show(manager, 3);
        act("clone-view");
        // The clone view opens a second `CommonFrame`, found as the showing one that is not the
        // main window.
        Window clone = (Window) waitFor(() -> edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof CommonFrame && !(w instanceof MainFrame) && w.isShowing())
                    return w;
            return null;
        }));
        edt(() -> {
            // Text typed and saved in the clone must then appear in the main editor and on the
            // server, so both views edit one text.
            all(clone, JEditorPane.class).get(0).replaceSelection("G");
            for (AbstractButton b : all(clone, AbstractButton.class))
                if (b.getAction() != null && Language.getText("editor.save").equals(b.getAction().getValue(Action.NAME)))
                    b.doClick();
            return null;
        });
        waitText("G$=");
        waitFor(() -> content(3).equals("G" + MENU));
    }

    @Test
    public void theEditorHighlightsUndoesTransformsShiftsCommentsShowsTipsAndBrowses() throws Exception {
        show(manager, 3);
        // The offset of the first "$@separator", the one after "Home ". The next line checks the
        // highlighter's foreground colour there.
        int at = MENU.indexOf("$@separator");
        SyntaxDocument document = (SyntaxDocument) text.getDocument();
        assertEquals(Color.decode("#7f007f"), edt(() -> StyleConstants.getForeground(document.getCharacterElement(at).getAttributes())));
        type("x");
        act("undo");
        waitText(MENU);
        act("redo");
        waitText("x" + MENU);
        act("undo");
        waitText(MENU);
        // The range `at - 5` to `at - 1` covers "Home", which becomes "HOME".
        select(at - 5, at - 1);
        menu("editor.transform.upper-case");
        waitText(MENU.replace("Home", "HOME"));
        // Places the caret inside "<p>" with no selection. Shifting indents that line with a tab
        // and commenting prefixes it with "$//", giving "\n$//\t<p>HOME".
        select(MENU.indexOf("<p>") + 2, MENU.indexOf("<p>") + 2);
        act("shift-line-right");
        act("comment");
        assertTrue(edt(() -> document.getText(0, document.getLength()).contains("\n$//\t<p>HOME")));
        EditorStatusLine status = edt(() -> all(manager.getContentEditor(), EditorStatusLine.class).get(0));
        act("toggle-insertion-mode");
        try {
            type("xy");
            waitText("xy(@");
            assertEquals(List.of("1 : 3", Language.getText("editor.overwrite")), edt(() -> List.of(all(status, JLabel.class).get(0).getText(), all(status, JLabel.class).get(1).getText())));
        } finally {
            act("toggle-insertion-mode");
        }
        Gutter gutter = edt(() -> all(manager.getContentEditor(), Gutter.class).get(0));
        // The line-numbering action toggles the gutter. The `finally` block toggles it back and
        // clears the stored preference.
        act("line-numbering-menu");
        try {
            assertFalse(edt(gutter::isVisible));
        } finally {
            act("line-numbering-menu");
            Preferences.getGlobalInstance().node("/gui/editor/features").putString("line-numbering-enabled", null);
        }
        assertTrue(edt(gutter::isVisible));
        // "o-4 " is a reference to object 4. The tooltip at offset 1 is asserted to be "Cleanup",
        // and browsing that symbol opens a text starting "$=(@done".
        type("o-4 ");
        assertEquals("Cleanup", edt(() -> {
            Rectangle r = text.modelToView(1);
            return text.getToolTipText(new MouseEvent(text, MouseEvent.MOUSE_MOVED, 0, 0, r.x, r.y + r.height / 2, 0, false));
        }));
        select(1, 1);
        act("browse-symbol-at-cursor");
        waitText("$=(@done");
    }

    // clicks the entry of the editor's popup menu
    private void popupItem(String key) throws Exception {
        edt(() -> {
            // Builds a fresh popup for the text component without showing it, then clicks the item
            // whose label matches the localized key.
            item(ObjectContentEditor.createPopupMenu(text).getSubElements(), Language.getText(key)).doClick();
            return null;
        });
    }

    @Test
    public void theCustomizeMenuAndThePopupAdjustTheFontConvertTextWrapLinesAndJumpToTheMatchingBracket() throws Exception {
        show(manager, 3);
        Preferences appearance = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");
        // The font size before the change; "larger" is expected to add exactly 1.
        int size = edt(() -> text.getFont().getSize());
        try {
            menu("editor.font-size.larger");
            waitFor(() -> edt(() -> text.getFont().getSize() == size + 1));
            select(MENU.indexOf("<p>"), MENU.indexOf("<p>") + 3);
            menu("editor.html-conversion.to");
            waitText(MENU.replace("<p>", "&lt;p&gt;"));
            popupItem("editor.html-conversion.from");
            waitText(MENU);
            // PL/SQL conversion, as the Customize menu of a session that is not jPalio lists it
            select(3, 13);
            edt(() -> {
                // Builds the PL/SQL conversion menu from its action directly, without going
                // through the Customize menu.
                JMenu plsql = GUIUtils.createMenu("", Utils.lookupActions(text, new Object[] {"plsql-text-conversion-menu"}));
                item(plsql.getSubElements(), Language.getText("editor.plsql-conversion.to")).doClick();
                return null;
            });
            waitText("$=('@separator'");
            // With the caret before "(", the jump lands on the matching ")". That bracket sits 2
            // characters later than in `MENU` because of the two added quotes.
            select(2, 2);
            popupItem("editor.jump-to-related-token");
            assertEquals(MENU.indexOf(")") + 2, (int) edt(text::getCaretPosition));
            // 500 characters on one line. Once wrapping is on, offset 400 is drawn below offset 0.
            type("word ".repeat(100));
            menu("editor.line-wrap.on");
            waitFor(() -> edt(() -> text.modelToView(400).y > text.modelToView(0).y));
        } finally {
            // Both preferences are cleared even when an assertion fails, so later tests start from
            // the defaults.
            appearance.putString("font-size", null);
            Preferences.getGlobalInstance().node("/gui/editor/features").putString("line-wrap-enabled", null);
        }
    }

    @Test
    public void savingWritesTheEditedPropertiesAndTextOfTheObjectTogether() throws Exception {
        show(manager, 3);
        JTextField name = name();
        edt(() -> {
            name.setText("Menu 2");
            return null;
        });
        type("Q");
        waitFor(() -> bold(3));
        // A single `save` stores the name edited in the properties tab, the unchanged code and the
        // typed text together, and clears the bold marker.
        save(manager::save);
        assertEquals(List.of("Menu 2", "portal.lib.menu", "Q" + MENU), List.of(stored(3).getAttribute("name"), stored(3).getAttribute("code"), content(3)));
        assertFalse(bold(3));
    }

    @Test
    public void aServerChangeOfTheEditedObjectDropsItsEditsAndReloadsIt() throws Exception {
        show(manager, 3);
        type("Z");
        ChangeSet changes = new ChangeSet();
        // Commits a rename of object 3 straight to the server, outside the session. The editor
        // must then drop the unsaved "Z", reload the name and clear the bold marker.
        changes.changed.put(PalioMetaData.objects().getObjectId(3L), new HashMap<>(Map.of("name", "Renamed")));
        server.demo().commit(changes);
        waitText("$=");
        JTextField name = name();
        waitFor(() -> edt(() -> "Renamed".equals(name.getText())));
        waitFor(() -> !bold(3));
    }

    @Test
    public void compileShowsTheLogOfTheEditedTextAndExecuteLogsTheResultOfTheStoredOne() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger("solvitix.services.executor");
        // Collects the first parameter of each executor record. `add` returns true, so the filter
        // still lets every record through.
        log.setFilter(r -> results.add(String.valueOf(r.getParameters() == null ? null : r.getParameters()[0])));
        try {
            show(manager, 3);
            // An unclosed "(" in the edited text. Compile reports it for that text, while execute
            // runs the saved text, whose output is the menu with "|" as the separator.
            type("(");
            ObjectTabbedFeatures tabs = tabs();
            JTextArea output = edt(() -> all((Container) tabs.getComponentAt(2), JTextArea.class).get(0));
            edt(() -> SessionFixture.click(tabs, Language.getText("objects.tabs.compile")));
            assertEquals("portal.lib.menu, line 1: '(' is not closed", edt(output::getText));
            edt(() -> SessionFixture.click(tabs, Language.getText("objects.tabs.execute")));
            waitFor(() -> results.contains("<p>Home | About | Contact</p>\n"));
        } finally {
            // Removes the filter so that later tests log normally.
            log.setFilter(null);
        }
    }

    // ticking and unticking "Show short code" re-titles the open tabs at once
    @Test
    public void theOpenTabsFollowTheShortCodeSetting() throws Exception {
        show(manager, 3);
        JTabbedPane titles = edt(() -> all(all(MainFrame.getFrame(session), ObjectTabbedEditor.class).get(0), JTabbedPane.class).get(0));
        JCheckBox box = edt(() -> (JCheckBox) CommonPreferences.checkBox(ObjectTabsConfiguration.DISPLAY_SHORT_CODE, "", false));
        // `assertEquals` computes the expected title before the lambda clicks the box. So when
        // short codes are shown, the click turns them off and the full code "portal.lib.menu" is
        // expected. Two passes check both directions.
        for (int i = 0; i < 2; i++)
            assertEquals(ObjectTabsConfiguration.isDisplayShortCode() ? "portal.lib.menu" : "menu", edt(() -> {
                box.doClick();
                return titles.getTitleAt(0);
            }));
    }
}
