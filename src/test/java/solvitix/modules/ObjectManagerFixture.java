package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import palio.services.designer.PalioMetaData;
import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.project.Session;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObjectId;

// Test helper: the Object Manager of a logged-on session, work on the event thread, and the modal dialogs
// (file choosers, message and input dialogs) filled from the test thread.
public class ObjectManagerFixture {
    /**
     * Set by open and used by the helpers, so only one logged-on session is served at a time.
     */
    public static Session session;

    public static ObjectManager open(ServerFixture server) throws Exception {
        session = SessionFixture.logOn(server, "anna", "anna");
        return edt(() -> (ObjectManager) ModuleManager.openModule(session, "OBJECT_MANAGER"));
    }

    public static void show(ObjectManager manager, long key) throws Exception {
        SwingUtilities.invokeAndWait(() -> manager.showItem(PalioMetaData.objects().getObjectId(key)));
        // Showing may load the object later, so this waits for it.
        shown(manager, key);
    }

    // waits until the editor shows the object
    public static void shown(ObjectManager manager, long key) throws Exception {
        OmeaObjectId id = PalioMetaData.objects().getObjectId(key);
        SessionFixture.waitFor(() -> edt(() -> id.equals(manager.getContentEditor().getEditor().getEditedItem())));
    }

    public static String text(ObjectManager manager) throws Exception {
        return edt(() -> manager.getContentEditor().getEditor().getText());
    }

    // the call's result on the event thread; its exception is thrown here
    public static <T> T edt(Callable<T> call) throws Exception {
        // Slot 0 holds the result and slot 1 the exception. Only Exceptions are caught; an Error
        // reaches the caller wrapped by invokeAndWait.
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null)
            throw (Exception) result[1];
        return (T) result[0];
    }

    // clicks later (the click may open a modal dialog) the item of the main window's menus with the text of the key
    public static void menu(String key) throws Exception {
        JMenuItem item = edt(() -> item(MainFrame.getFrame(session).getJMenuBar().getSubElements(), Language.getText(key)));
        // Queued so the test thread stays free to fill a dialog the item opens.
        SwingUtilities.invokeLater(item::doClick);
    }

    // the item with the text among the menu elements and their sub-elements
    public static JMenuItem item(MenuElement[] elements, String text) {
        for (MenuElement e : elements) {
            // Menus are skipped as targets but searched, depth first. The first match wins, and
            // null is returned when there is none.
            if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText()))
                return (JMenuItem) e;
            JMenuItem found = item(e.getSubElements(), text);
            if (found != null)
                return found;
        }
        return null;
    }

    // clicks the item of the popup menu that is showing
    public static void popup(String text) throws Exception {
        // Throws NullPointerException when the showing popup has no item with the text.
        SwingUtilities.invokeAndWait(() -> item(MenuSelectionManager.defaultManager().getSelectedPath(), text).doClick());
    }

    // the components of the class inside the container
    public static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first, with a container before its children. Callers rely on this order in get(0)
        // and get(1).
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add((T) c);
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    // the showing dialog holding a component of the class
    public static JDialog dialog(Class<? extends Component> type) throws Exception {
        return (JDialog) SessionFixture.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !all(w, type).isEmpty())
                    return w;
            return null;
        });
    }

    // picks the files in the file chooser that is showing
    public static void choose(File... files) throws Exception {
        JFileChooser chooser = all(dialog(JFileChooser.class), JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            // Without multi-selection only the first file is used. An empty array throws.
            if (chooser.isMultiSelectionEnabled())
                chooser.setSelectedFiles(files);
            else
                chooser.setSelectedFile(files[0]);
            chooser.approveSelection();
        });
        // Lets the events queued by the approval run first.
        edt(() -> null);
    }

    // clicks the button of the message or input dialog that is showing
    public static void answer(String button) throws Exception {
        JDialog dialog = dialog(JOptionPane.class);
        edt(() -> SessionFixture.click(dialog, button));
    }
}
