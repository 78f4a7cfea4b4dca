/*
 * Drives the main frame's navigation through an object manager opened on the fixture server. It
 * covers jumps by code or key to objects, pages and tasks, and the navigator's page menu, which
 * shows a page's header or body and sets the default page. The helpers answer the jump's input
 * dialog and poll the event thread until a module's private selector, read by reflection, holds
 * the expected item. Sessions are closed after each test.
 */
package solvitix.main;

import static org.junit.Assert.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.services.designer.PalioMetaData;
import solvitix.gui.Navigator;
import solvitix.modules.ObjectManager;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.gui.selectors.Selector;

public class NavigationTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // answers the input dialog of the jump
    private static void jump(String key, String input) throws Exception {
        // The menu item opens a JOptionPane input dialog; its first text field takes the input,
        // and OK confirms it.
        menu(key);
        JDialog dialog = dialog(JOptionPane.class);
        edt(() -> {
            all(dialog, JTextField.class).get(0).setText(input);
            return SessionFixture.click(dialog, "OK");
        });
        edt(() -> null);
    }

    // waits until the module's selector selects the item
    private static void selected(String module, String selector, Object item) throws Exception {
        waitFor(() -> edt(() -> {
            Module m = MainFrame.getFrame(session).getModule(module);
            // The module may not be open yet, so a null module counts as not yet selected and the
            // polling goes on.
            return m != null && item.equals(((Selector) field(m, selector)).getSelectedItem());
        }));
    }

    // clicks later the item of the navigator's menu for the page
    private static void pageMenu(Navigator navigator, long page, String key) throws Exception {
        MenuElement menu = edt(() -> navigator.createMenuForObject(PalioMetaData.pages().getObjectId(page), false));
        // The click is queued with invokeLater, so a modal dialog it opens, as set-as-default does
        // before answer below, does not block the test thread.
        SwingUtilities.invokeLater(item(menu.getSubElements(), Language.getText(key))::doClick);
    }

    @Test
    public void jumpsShowObjectsPagesTasksAndTheDefaultPage() throws Exception {
        ObjectManager manager = open(server);
        jump("navigation.jumpToObject", "portal.lib.cleanup");
        shown(manager, 4);
        jump("navigation.jumpToObject", "2");
        shown(manager, 2);
        // An unknown code leaves the shown object unchanged, so object 2 is still shown
        // afterwards.
        jump("navigation.jumpToObject", "no.such.code");
        shown(manager, 2);
        Navigator navigator = (Navigator) field(manager, "navigator");
        pageMenu(navigator, 2, "pages.header");
        // In the demo data, page 2's header is object 1 and its body is object 3.
        shown(manager, 1);
        pageMenu(navigator, 2, "pages.body");
        shown(manager, 3);
        pageMenu(navigator, 2, "pages.set-as-default-page");
        // Setting the default page asks for confirmation, answered with OK.
        answer("OK");
        // A page jump accepts a code or a key: "menu" and 2 name the same page.
        jump("navigation.jumpToPage", "menu");
        selected("PAGE_MANAGER", "selector", PalioMetaData.pages().getObjectId(2L));
        jump("navigation.jumpToPage", "1");
        selected("PAGE_MANAGER", "selector", PalioMetaData.pages().getObjectId(1L));
        // Page 2, made the default above, is selected by this item without any input dialog.
        menu("navigation.jumpToDefaultPage");
        selected("PAGE_MANAGER", "selector", PalioMetaData.pages().getObjectId(2L));
        jump("navigation.jumpToTask", "1");
        selected("TASKS_MANAGER", "tasks", PalioMetaData.tasks().getObjectId(1L));
    }
}
