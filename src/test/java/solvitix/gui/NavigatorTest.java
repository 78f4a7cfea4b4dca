package solvitix.gui;

import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.application.gui.CommonTree;
import palio.application.gui.StandardFormFrame;
import palio.application.util.CommonsLanguage;
import palio.services.designer.PalioMetaData;
import solvitix.main.MainFrame;
import solvitix.modules.ObjectManagerFixture;
import solvitix.project.SessionFixture;
import solvitix.select.PalioTypeSelectionFrame;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.queries.Queries;

public class NavigatorTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    /**
     * fixed ids of the server fixture's demo rows; the assertions below rely on their codes, e.g.
     * object 3 is "portal.lib.menu"
     */
    private static final OmeaObjectId PORTAL = PalioMetaData.types().getObjectId(1L), LIB = PalioMetaData.types().getObjectId(3L),
        MENU = PalioMetaData.objects().getObjectId(3L), INDEX = PalioMetaData.pages().getObjectId(1L);
    private JTree tree;

    @Before
    public void open() throws Exception {
        ObjectManagerFixture.open(server);
        // the first CommonTree of the main frame is the navigator's tree
        tree = edt(() -> all(MainFrame.getFrame(session), CommonTree.class).get(0));
    }

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    // the item's row in the navigator's tree with all rows expanded, or -1
    private int row(Object id) throws Exception {
        return edt(() -> {
            // getRowCount is read on each pass, and expanding row i adds its children below it, so
            // every nested row is reached
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
                if (id.equals(tree.getPathForRow(i).getLastPathComponent()))
                    return i;
            }
            return -1;
        });
    }

    private String label(Object id) throws Exception {
        // the item is rendered only to read its text, so the selected, expanded and row arguments
        // are arbitrary
        return edt(() -> ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, id, false, false, true, 0, false)).getText());
    }

    // right-clicks the item in the tree and clicks the popup menu's entry later (it may open a modal dialog)
    private void popup(Object id, String entry) throws Exception {
        // a null result keeps waitFor polling until the item has a row
        int row = (Integer) waitFor(() -> row(id) >= 0 ? row(id) : null);
        JMenuItem item = edt(() -> {
            Rectangle r = tree.getRowBounds(row);
            // a right button press flagged as a popup trigger, 2 pixels inside the row, opens the
            // popup; its entry is read from the menu path right away
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            return item(MenuSelectionManager.defaultManager().getSelectedPath(), entry);
        });
        assertNotNull(entry, item);
        // clearing the menu path closes the popup before the entry's action runs
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick();
        });
    }

    private void toggle(String key) throws Exception {
        edt(() -> {
            // every toggle button whose tooltip is the key's text is clicked, so a second call
            // switches it back
            for (JToggleButton b : all(MainFrame.getFrame(session), JToggleButton.class))
                if (Language.getText(key).equals(b.getToolTipText()))
                    b.doClick();
            return null;
        });
    }

    private static StandardFormFrame frame() throws Exception {
        return (StandardFormFrame) waitFor(() -> SessionFixture.find(StandardFormFrame.class));
    }

    // sets the fields of the form frame that is showing as the user does, and presses OK
    private static void fill(Object... fieldsAndValues) throws Exception {
        StandardFormFrame frame = frame();
        edt(() -> {
            // arguments come in name, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException
            for (int i = 0; i < fieldsAndValues.length; i += 2)
                frame.getForm().setFieldAsUser(fieldsAndValues[i], fieldsAndValues[i + 1]);
            frame.ok();
            return null;
        });
    }

    private ObjectData get(OmeaObjectId id) throws Exception {
        return (ObjectData) server.demo().get(id, false);
    }

    // the server's row of the pool with the code, once it is there
    private ObjectData stored(OmeaPool pool, String code) throws Exception {
        return (ObjectData) waitFor(() -> {
            for (ObjectData d : server.demo().selectList(Queries.all(pool)))
                if (code.equals(d.getAttribute("code")))
                    return d;
            return null;
        });
    }

    @Test
    public void theTreeShowsTheTypesWithTheItemsThatTheTogglesAskFor() throws Exception {
        waitFor(() -> row(MENU) >= 0);
        // the label order depends on the code-priority state the test starts in, so only the swap
        // is asserted
        String names = "Menu (portal.lib.menu)", codes = "portal.lib.menu (Menu)", before = label(MENU);
        toggle("navigator.code-priority");
        try {
            assertEquals(before.equals(names) ? codes : names, label(MENU));
        } finally {
            // switched back so later steps see the labels as they were
            toggle("navigator.code-priority");
        }
        // with a type selected, before the table was ever shown
        edt(() -> {
            tree.setSelectionRow(0);
            return null;
        });
        try {
            toggle("navigator.show-objects");
            // with objects hidden the objects leave the tree but the pages stay
            waitFor(() -> row(MENU) < 0 && row(INDEX) >= 0);
        } finally {
            toggle("navigator.show-objects");
        }
        popup(PORTAL, Language.getText("navigator.tree.collapse-all"));
        // collapsing everything leaves the root PORTAL row only
        waitFor(() -> edt(() -> tree.getRowCount() == 1));
        popup(PORTAL, Language.getText("navigator.tree.expand-all"));
        // 4 types, 2 pages, 6 objects, 1 privilege
        waitFor(() -> edt(() -> tree.getRowCount() == 13));
    }

    @Test
    public void twoObjectsPickedWithCtrlAreBothExported() throws Exception {
        int menu = (Integer) waitFor(() -> row(MENU) >= 0 ? row(MENU) : null), cleanup = row(PalioMetaData.objects().getObjectId(4L));
        edt(() -> {
            tree.setSelectionRow(menu);
            Rectangle r = tree.getRowBounds(cleanup);
            // Ctrl adds the cleanup row to the selection instead of replacing the menu row
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        File file = new File(server.getRoot(), "objects.txt");
        menu("objects.export-selected-objects");
        choose(file);
        String records = Files.readString(file.toPath());
        // each exported object writes an "id=" line, here one for object 3 and one for object 4
        assertTrue(records, records.contains("id=3\n") && records.contains("id=4\n"));
    }

    @Test
    public void theTableListsTheItemsOfTheSelectedTypeOrOfAllItsDescendants() throws Exception {
        toggle("navigator.show-table");
        try {
            JList list = edt(() -> all(SwingUtilities.getAncestorOfClass(JSplitPane.class, tree), JList.class).get(0));
            // with the table shown, the tree is expected to hold the PORTAL row alone
            waitFor(() -> edt(() -> tree.getRowCount() == 1 && tree.getPathForRow(0).getLastPathComponent().equals(PORTAL)));
            edt(() -> {
                tree.setSelectionRow(0);
                return null;
            });
            // 9 items listed for the portal type; after the descendants toggle only privilege 1 is
            // listed
            waitFor(() -> edt(() -> list.getModel().getSize() == 9));
            toggle("navigator.show-all-descendants");
            waitFor(() -> edt(() -> list.getModel().getSize() == 1 && list.getModel().getElementAt(0).equals(PalioMetaData.privs().getObjectId(1L))));
        } finally {
            // both toggles are switched back even when a wait fails, the later one first
            toggle("navigator.show-all-descendants");
            toggle("navigator.show-table");
        }
    }

    @Test
    public void aTypeAndInItAnObjectAreCreatedWithTheCodeOfTheirAncestors() throws Exception {
        popup(PORTAL, Language.getText("types.single"));
        fill("name", "News", "code", "news");
        OmeaObjectId news = stored(PalioMetaData.types(), "news").getId();
        assertEquals(PORTAL, get(news).getReference("parent"));
        popup(news, Language.getText("objects.single"));
        Form form = frame().getForm();
        // the new object's form starts with the code of its ancestors plus a dot, object type 1
        // and compression on
        assertEquals(List.of("portal.news.", PalioMetaData.objectTypes().getObjectId(1L), true),
            edt(() -> List.of(form.getField("code"), form.getField("object-type"), form.getField("compression"))));
        fill("name", "Item", "code", "portal.news.item");
        ObjectData item = stored(PalioMetaData.objects(), "portal.news.item");
        assertEquals(news, item.getReference("type"));
        assertEquals(true, item.getAttribute("compression"));
    }

    @Test
    public void aPageWithItsBodyObjectAndAGroovyClassAreCreated() throws Exception {
        popup(LIB, Language.getText("pages.with-object"));
        fill("name", "About", "code", "about");
        ObjectData page = stored(PalioMetaData.pages(), "about"), body = stored(PalioMetaData.objects(), "about");
        // the page's body is the new object, and page and body both sit in LIB
        assertEquals(List.of(body.getId(), LIB, LIB), List.of(page.getReference("body"), page.getReference("type"), body.getReference("type")));
        popup(LIB, Language.getText("objects.groovy-class"));
        fill("name", "Hello", "code", "portal.lib.Hello");
        ObjectData groovy = stored(PalioMetaData.objects(), "portal.lib.Hello");
        assertEquals(PalioMetaData.objectTypes().getObjectId(101L), groovy.getReference("object-type"));
        // the class text follows from the code: "portal.lib.Hello" gives package portal.lib and
        // class Hello; it is polled because it reaches the server later
        waitFor(() -> "package portal.lib;\n\nimport palio.*;\nimport palio.modules.*;\n\npublic class Hello {\n\n}"
            .equals(get(groovy.getReference("tag")).getAttribute("content")));
    }

    @Test
    public void aPagesPropertiesAreEditedInItsForm() throws Exception {
        // the edit entry's text is the generic label plus "..."
        popup(INDEX, CommonsLanguage.getText("generics.edit") + "...");
        assertEquals(PalioMetaData.objects().getObjectId(2L), edt(() -> frame().getForm().getField("body")));
        fill("name", "Start");
        waitFor(() -> "Start".equals(get(INDEX).getAttribute("name")));
        assertEquals(List.of("index", PalioMetaData.objects().getObjectId(1L), PalioMetaData.objects().getObjectId(2L)),
            List.of(get(INDEX).getAttribute("code"), get(INDEX).getReference("header"), get(INDEX).getReference("body")));
    }

    private static void pickType(Object id) throws Exception {
        PalioTypeSelectionFrame frame = (PalioTypeSelectionFrame) waitFor(() -> SessionFixture.find(PalioTypeSelectionFrame.class));
        // OK later: the move may show a message
        waitFor(() -> {
            edt(() -> {
                frame.setSelectedObject(id);
                return null;
            });
            // selection and OK are repeated until the frame closes, since OK may come before the
            // selection takes effect
            SwingUtilities.invokeLater(frame::ok);
            return edt(() -> !frame.isShowing());
        });
    }

    @Test
    public void anItemIsMovedToAnotherTypeButNoTypeUnderItselfAndAnItemIsDeletedUnlessAnotherRefersToIt() throws Exception {
        OmeaObjectId images = PalioMetaData.types().getObjectId(4L);
        popup(MENU, CommonsLanguage.getText("generics.move") + "...");
        pickType(images);
        waitFor(() -> images.equals(get(MENU).getReference("type")));
        popup(PORTAL, CommonsLanguage.getText("generics.move") + "...");
        pickType(LIB);
        // LIB lies under PORTAL, so this move is refused with a message and PORTAL keeps no parent
        JOptionPane message = all(dialog(JOptionPane.class), JOptionPane.class).get(0);
        assertEquals(Language.getText("navigator.move-under-itself"), message.getMessage());
        answer("OK");
        assertNull(get(PORTAL).getReference("parent"));
        popup(MENU, CommonsLanguage.getText("generics.delete"));
        answer("Yes");
        JOptionPane refusal = all(dialog(JOptionPane.class), JOptionPane.class).get(0);
        // MENU is refused deletion because page 2 refers to it, and the message names that page
        assertTrue(String.valueOf(refusal.getMessage()), String.valueOf(refusal.getMessage()).contains("pages:2"));
        answer("OK");
        assertNotNull(get(MENU));
        // object 5 has no referrer, so its deletion goes through
        OmeaObjectId draft = PalioMetaData.objects().getObjectId(5L);
        popup(draft, CommonsLanguage.getText("generics.delete"));
        answer("Yes");
        waitFor(() -> get(draft) == null);
    }
}
