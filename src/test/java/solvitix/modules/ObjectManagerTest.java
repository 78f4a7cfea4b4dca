/*
 * Tests Object Manager features other than plain text editing: inserting parts at the cursor,
 * exporting and importing objects and their text, the object finder, usage and reference listings,
 * and navigation through history, modified and favourite objects. Each test logs on through
 * `ObjectManagerFixture.open`, which sets the shared `session` used by `menu` and other helpers.
 * Menu items and actions that open modal windows are run with `invokeLater`, and `choose`,
 * `answer`, `pick` and `popup` then operate those windows from the test thread. Results are read
 * back from the server with `get(id, false)`, and `closeAll` ends the session after each test.
 */
package solvitix.modules;

import static javax.swing.SwingUtilities.invokeAndWait;
import static javax.swing.SwingUtilities.invokeLater;
import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.find;
import static solvitix.project.SessionFixture.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.application.gui.ObjectTransferBorder;
import palio.services.designer.PalioMetaData;
import solvitix.modules.functions.FunctionManager;
import solvitix.modules.object.ObjectTabbedFeatures;
import solvitix.modules.object.ObjectUsagesViewer;
import solvitix.parts.SelectFunctionFrame;
import solvitix.project.SessionFixture;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.tools.relgraph.ObjectsListFrame;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.prefs.Preferences;

public class ObjectManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    // the saved text of the object on the server
    private String tag(long key) throws Exception {
        // The tag row has the same key as its object. Null when none exists, which lets callers
        // poll until an imported object's text appears.
        OmeaObject tag = server.demo().get(((SimplePool) server.demo().getMetaData().getPool("object tags")).getObjectId(key), false);
        return tag == null ? null : (String) tag.getAttribute("content");
    }

    private OmeaObject object(long key) throws Exception {
        return server.demo().get(PalioMetaData.objects().getObjectId(key), false);
    }

    private static String keys(int size, IntFunction<Object> element) {
        // A `TreeSet` sorts and deduplicates the keys, so the result, such as "[1, 3, 4]", does
        // not depend on display order.
        Set<Object> keys = new TreeSet<>();
        for (int i = 0; i < size; i++)
            keys.add(((SimplePool.Id) element.apply(i)).getKey());
        return keys.toString();
    }

    private static void edit(ObjectManager manager, long key, String text) throws Exception {
        show(manager, key);
        // Sets the text without saving, leaving the object modified.
        invokeAndWait(() -> manager.getContentEditor().getEditor().setText(text));
    }

    // picks the item in the object or page picker that is showing
    private static void pick(Object id) throws Exception {
        CategorizedSelectionFrame frame = (CategorizedSelectionFrame) waitFor(() -> find(CategorizedSelectionFrame.class));
        // Selecting and confirming are repeated until the picker closes, so an attempt made before
        // it accepts the item is simply retried.
        waitFor(() -> edt(() -> {
            frame.setSelectedObject(id);
            frame.ok();
            return !frame.isShowing();
        }));
    }

    @Test
    public void partsInsertAFunctionAnObjectAndAPageAtTheCursor() throws Exception {
        File doc = new File(server.getRoot(), "palio/modules/Text.html");
        doc.getParentFile().mkdirs();
        // A minimal javadoc page with the anchor of `text.replace`'s signature. `javadoc-base`
        // points at the server root, so the function picker's second pane shows "Replaces".
        Files.writeString(doc.toPath(), "<A NAME=\"replace(java.lang.String, java.lang.String, java.lang.String)\"><!-- --></A><PRE>Replaces</PRE><HR>");
        Preferences javadoc = Preferences.getGlobalInstance().node("/javadoc");
        javadoc.putString("javadoc-base", server.getRoot().toURI().toString());
        try {
            ObjectManager manager = open(server);
            show(manager, 3);
            invokeAndWait(() -> manager.getContentEditor().getEditor().moveCaretTo(0));
            menu("parts.function");
            SelectFunctionFrame functions = (SelectFunctionFrame) waitFor(() -> find(SelectFunctionFrame.class));
            invokeAndWait(() -> functions.setSelectedFunction(FunctionManager.getFunctionManager(session).getFunctionInfo("text.replace")));
            waitFor(() -> edt(() -> all(functions, JEditorPane.class).get(1).getText().contains("Replaces")));
            invokeAndWait(functions::selectFunction);
            menu("parts.object");
            pick(PalioMetaData.objects().getObjectId(4L));
            menu("parts.page");
            pick(PalioMetaData.pages().getObjectId(2L));
            // Each part is inserted at the caret after the previous one: the function template,
            // object 4 by its code, page 2's URL, then the original text.
            assertTrue(text(manager).startsWith("$text.replace((String), (String), (String))o-portal.lib.cleanup$page.url(\"menu\")$=(@"));
        } finally {
            javadoc.putString("javadoc-base", null);
        }
    }

    private static void importFile(File file, String choiceKey, long type) throws Exception {
        menu("objects.import.name");
        // The import frame's mode is picked by its localized label and the type set on its form.
        // OK is queued with `invokeLater` so the file chooser it opens can be answered by
        // `choose`.
        ObjectManager.ImportFrame frame = (ObjectManager.ImportFrame) waitFor(() -> find(ObjectManager.ImportFrame.class));
        invokeAndWait(() -> {
            SessionFixture.click(frame, Language.getText(choiceKey));
            frame.form.setField("type", PalioMetaData.types().getObjectId(type));
        });
        invokeLater(frame::ok);
        choose(file);
    }

    @Test
    public void anExportedObjectIsImportedAsANewObjectAndTheEditedTextGoesToAndFromAFile() throws Exception {
        ObjectManager manager = open(server);
        show(manager, 3);
        File file = new File(server.getRoot(), "menu.txt");
        // Export writes object 3 to a file. Importing that file as a new object gives key 7, with
        // the same text and name and the type chosen in the import form.
        invokeLater(manager::exportCurrentObject);
        choose(file);
        importFile(file, "objects.import.create-with-different-number", 4);
        waitFor(() -> tag(7) != null);
        assertEquals(tag(3), tag(7));
        assertEquals("Menu", object(7).getAttribute("name"));
        assertEquals(PalioMetaData.types().getObjectId(4L), object(7).getReference("type"));
        file = new File(server.getRoot(), "menu.palio");
        // Exporting the content writes the saved text. Importing content replaces the editor text
        // without saving it.
        menu("editor.export-content-to-file");
        choose(file);
        assertEquals(tag(3), Files.readString(file.toPath()));
        Files.writeString(file.toPath(), "imported");
        menu("editor.import-content-from-file");
        choose(file);
        assertEquals("imported", text(manager));
    }

    @Test
    public void importModifiesExistingObjectsAndABadRecordFileChangesNothing() throws Exception {
        open(server);
        File file = new File(server.getRoot(), "records.txt");
        // In the file, "tag=a\nb\\c" is expected to import as a, newline, b, backslash, c. The bad
        // second record makes the import fail as a whole: the error is acknowledged with OK,
        // object 3 keeps its name and no object 8 is created.
        String good = "[objects]\nid=3\nname=Menu 2\ncode=portal.lib.menu\nobject-type=1\ntag=a\\nb\\\\c\n";
        Files.writeString(file.toPath(), good + "[objects]\nid=8\nname=Bad\ncode=bad\nobject-type=1\n");
        importFile(file, "objects.import.modyfy-existing", 3);
        answer("OK");
        assertEquals("Menu", object(3).getAttribute("name"));
        assertNull(object(8));
        Files.writeString(file.toPath(), good);
        importFile(file, "objects.import.modyfy-existing", 3);
        waitFor(() -> "a\nb\\c".equals(tag(3)));
        assertEquals("Menu 2", object(3).getAttribute("name"));
    }

    // the objects found for the text, within the type when it is not 0
    private static String search(ObjectsFinder finder, String text, long type, boolean wildcards) throws Exception {
        JLabel loading = edt(() -> {
            all(finder, JTextField.class).get(0).setText(text);
            // Controls are chosen by position: checkbox 0 limits the search to the type, checkbox
            // 2 turns on wildcards, and type 0 leaves the type limit off.
            all(finder, JCheckBox.class).get(0).setSelected(type > 0);
            all(finder, JCheckBox.class).get(2).setSelected(wildcards);
            all(finder, JComboBox.class).get(0).setSelectedItem(PalioMetaData.types().getObjectId(type));
            finder.search();
            // The search runs in the background. Its loading label is returned so the test can
            // wait until it hides before reading the tree.
            return (JLabel) all(finder, ObjectTransferBorder.class).get(0).getComponent(1);
        });
        waitFor(() -> edt(() -> !loading.isVisible()));
        TreeModel tree = all(finder, JTree.class).get(0).getModel();
        return edt(() -> keys(tree.getChildCount(tree.getRoot()), i -> tree.getChild(tree.getRoot(), i)));
    }

    @Test
    public void findObjectsSearchesTheSavedAndTheUnsavedTextsWithinATypeFolder() throws Exception {
        ObjectManager manager = open(server);
        edit(manager, 2, "bye");
        edit(manager, 5, "Welcome back");
        invokeAndWait(() -> manager.action_findObjects.actionPerformed(null));
        ObjectsFinder finder = (ObjectsFinder) waitFor(() -> find(ObjectsFinder.class));
        // Object 5's unsaved "Welcome back" matches "welcome" regardless of case. Object 2's
        // unsaved "bye" no longer matches "$=(@". With wildcards, "_" matches the space and "%"
        // spans from "Home" to "Contact"; without them, "%" is literal and nothing matches.
        assertEquals("[5]", search(finder, "welcome", 0, false));
        assertEquals("[1, 3, 4]", search(finder, "$=(@", 1, false));
        assertEquals("[1]", search(finder, "$=(@", 2, false));
        assertEquals("[]", search(finder, "welcome", 2, false));
        assertEquals("[5]", search(finder, "Welcome_back%", 0, true));
        assertEquals("[]", search(finder, "Home%Contact", 0, false));
        assertEquals("[3]", search(finder, "Home%Contact", 0, true));
    }

    // the objects in the list window that is showing; closes it
    private static String listed() throws Exception {
        ObjectsListFrame frame = (ObjectsListFrame) waitFor(() -> find(ObjectsListFrame.class));
        JList list = all(frame, JList.class).get(0);
        // The list's model is still read after its frame is disposed.
        invokeAndWait(frame::dispose);
        return edt(() -> keys(list.getModel().getSize(), list.getModel()::getElementAt));
    }

    @Test
    public void usagesAndReferencedAndReferringObjectsAreListed() throws Exception {
        ObjectManager manager = open(server);
        show(manager, 4);
        ObjectUsagesViewer usages = edt(() -> all(manager.getFrame(), ObjectTabbedFeatures.class).get(0).getUsages());
        // Object 4 is used by task 1 and no page, while object 3 is used only by page 2.
        waitFor(() -> edt(() -> usages.getTasks().contains(PalioMetaData.tasks().getObjectId(1L)) && usages.getPages().getObjectCount() == 0));
        show(manager, 3);
        waitFor(() -> edt(() -> usages.getPages().contains(PalioMetaData.pages().getObjectId(2L))
                && usages.getPages().getObjectCount() == 1 && usages.getTasks().getObjectCount() == 0));
        // Object 1 refers to object 3 by code and is saved. Object 5 refers, unsaved, to 3 by
        // number and 4 by code, while "o-99" and "no-4" add nothing. So 5 refers to [3, 4], 3 is
        // referred to by [1, 5], and the full graph is [1, 3, 4, 5].
        edit(manager, 1, "o-portal.lib.menu");
        invokeAndWait(manager::save);
        waitFor(() -> "o-portal.lib.menu".equals(tag(1)));
        edit(manager, 5, "o-3 o-portal.lib.cleanup o-99 no-4");
        invokeAndWait(manager::showReferencedObjects);
        assertEquals("[3, 4]", listed());
        show(manager, 3);
        invokeAndWait(manager::showRefereeObjects);
        assertEquals("[1, 5]", listed());
        invokeAndWait(manager::showFullReferenceGraph);
        assertEquals("[1, 3, 4, 5]", listed());
    }

    private static void click(ObjectManager manager, String key) throws Exception {
        invokeAndWait(() -> SessionFixture.click(manager.getFrame(), Language.getText(key)));
    }

    @Test
    public void historyModifiedAndFavouriteObjectsAreShownAgain() throws Exception {
        ObjectManager manager = open(server);
        Preferences facilities = Preferences.getGlobalInstance().node("/gui/facilities");
        // Favourites are kept in global preferences under a key per session name, cleared in
        // `finally`.
        String favourites = "favorite-objects." + session.getName();
        try {
            show(manager, 1);
            edit(manager, 2, "changed");
            show(manager, 3);
            // History is 1, 2, 3: back twice reaches 1, and forward returns to 2.
            click(manager, "editor.history.back");
            shown(manager, 2);
            click(manager, "editor.history.back");
            shown(manager, 1);
            click(manager, "editor.history.forward");
            shown(manager, 2);
            show(manager, 4);
            click(manager, "objects.modified");
            // The modified-objects popup labels object 2 as "code - name". Adding it to favourites
            // stores its key "2".
            popup("portal.pages.index - Index");
            shown(manager, 2);
            click(manager, "objects.favorites");
            popup(Language.getText("objects.favorites.add"));
            assertEquals("2", facilities.getString(favourites, null));
            show(manager, 4);
            click(manager, "objects.favorites");
            popup("portal.pages.index - Index");
            shown(manager, 2);
        } finally {
            facilities.putString(favourites, null);
        }
    }
}
