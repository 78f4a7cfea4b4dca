package solvitix.modules;

import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import palio.application.gui.StandardFormFrame;
import palio.services.designer.PalioMetaData;
import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.project.Session;
import solvitix.project.SessionFixture;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;

// Test helper: the modules of a logged-on session's main window, their actions, tables, trees and form frames.
public class ModuleFixture {
    /**
     * Records are added from whatever thread logs and removed by the test thread, so the list must
     * tolerate concurrent change.
     */
    private static final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * Held in a static field because the logging framework keeps loggers only weakly; a collected
     * logger would come back without the filter.
     */
    private static final Logger logger = Logger.getLogger("palio.application");

    static {
        // Every message is recorded, and the filter returns the add's result, which is always
        // true, so no record is suppressed.
        logger.setFilter(record -> log.add(record.getMessage()));
    }

    /**
     * The pool must be a SimplePool, or the cast throws ClassCastException.
     */
    public static OmeaObjectId id(String pool, Object key) {
        return ((SimplePool) PalioMetaData.getInstance().getPool(pool)).getObjectId(key);
    }

    public static OmeaObjectId pair(String pool, long left, long right) {
        PairPool pairs = (PairPool) PalioMetaData.getInstance().getPool(pool);
        // A pair id is built from the ids of its two sides, each looked up by key in the pair
        // pool's left or right pool.
        return pairs.getObjectId(id(pairs.getLeftPool().getId(), left), id(pairs.getRightPool().getId(), right));
    }

    // the server's row of the pool with the name
    public static ObjectData named(ServerFixture server, String pool, String name) throws Exception {
        // The first row with the name wins; the method returns null when none has it.
        for (ObjectData row : server.demo().selectList(Queries.all(PalioMetaData.getInstance().getPool(pool))))
            if (name.equals(row.getAttribute("name")))
                return row;
        return null;
    }

    // waits for a record of the "palio.application" log with the message, and takes it
    public static void awaitLog(String message) throws Exception {
        // Remove consumes one occurrence, so a message logged twice can satisfy two waits.
        waitFor(() -> log.remove(message));
    }

    // opens the module as the Modules menu does; the module's pane
    public static Container open(Session session, String id) throws Exception {
        // Cleared before opening, so awaitLog only matches records logged from this opening on.
        log.clear();
        return edt(() -> {
            ModuleManager.openModule(session, id);
            // The selected tab of the first tabbed pane in the main window is taken as the
            // module's pane.
            return (Container) all(MainFrame.getFrame(session), JTabbedPane.class).get(0).getSelectedComponent();
        });
    }

    // the button in the container of the action with the name
    public static AbstractButton button(Container container, String name) throws Exception {
        return edt(() -> {
            for (AbstractButton b : all(container, AbstractButton.class))
                if (b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
                    return b;
            // As an Error, this escapes edt's catch and reaches the caller wrapped by
            // invokeAndWait.
            throw new AssertionError("no action " + name);
        });
    }

    // clicks the button of the action, once it is enabled, now or later when it shows a modal dialog
    public static void perform(Container container, String name, boolean later) throws Exception {
        AbstractButton button = button(container, name);
        // A disabled button's doClick does nothing, so the click waits until the action is
        // enabled.
        waitFor(() -> edt(button::isEnabled));
        // With later, the test thread is not blocked and can answer a modal dialog the click
        // opens.
        if (later)
            SwingUtilities.invokeLater(button::doClick);
        else
            edt(() -> {
                button.doClick();
                return null;
            });
    }

    // the pane of the selector showing the component: its nearest ancestor holding a tool bar
    public static Container bar(Component c) {
        Container pane = c.getParent();
        // If no ancestor holds a tool bar, pane ends up null and the search throws
        // NullPointerException.
        while (all(pane, JToolBar.class).isEmpty())
            pane = pane.getParent();
        return pane;
    }

    // waits for a row of the table showing the value and selects it
    public static void select(JTable table, Object value) throws Exception {
        // The row with the first matching cell in row-major order is selected. The check is
        // retried until the table has loaded such a row.
        waitFor(() -> edt(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
                for (int c = 0; c < table.getColumnCount(); c++)
                    if (value.equals(table.getValueAt(r, c))) {
                        table.setRowSelectionInterval(r, r);
                        return true;
                    }
            return false;
        }));
    }

    // waits for the item in the list and selects it
    public static void select(JList list, Object item) throws Exception {
        waitFor(() -> edt(() -> {
            // False means no scrolling. The check fails, and is retried, until the item is in the
            // model.
            list.setSelectedValue(item, false);
            return item.equals(list.getSelectedValue());
        }));
    }

    // waits for the item in the tree (expanding it) and selects it
    public static void select(JTree tree, Object item) throws Exception {
        waitFor(() -> edt(() -> {
            for (int r = 0; r < tree.getRowCount(); r++) {
                // Expanding a row adds its children as rows right after it, so the count grows and
                // nested items are reached in the same pass.
                tree.expandRow(r);
                if (tree.getPathForRow(r).getLastPathComponent().equals(item)) {
                    tree.setSelectionRow(r);
                    return true;
                }
            }
            return false;
        }));
    }

    public static StandardFormFrame frame() throws Exception {
        return (StandardFormFrame) waitFor(() -> SessionFixture.find(StandardFormFrame.class));
    }

    // sets the fields of the form frame that is showing (id, value, ...), then clicks its OK later
    public static void fill(Object... fields) throws Exception {
        StandardFormFrame frame = frame();
        edt(() -> {
            // Fields come in pairs of id and value. An odd count throws
            // ArrayIndexOutOfBoundsException at the last id.
            for (int i = 0; i < fields.length; i += 2)
                frame.getForm().setFieldAsUser(fields[i], fields[i + 1]);
            return null;
        });
        // OK is queued, so a dialog it opens does not block the test thread.
        SwingUtilities.invokeLater(frame::ok);
    }

    /**
     * Writes, or overwrites, the file with a single UTF-8 database.xml entry.
     */
    public static File zip(File file, String databaseXml) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("database.xml"));
            out.write(databaseXml.getBytes("UTF-8"));
        }
        return file;
    }

    // the database.xml of a portal file, once written
    public static String database(File file) throws Exception {
        // The result is null while the file is missing, incomplete or lacks the entry, and the
        // wait retries.
        return (String) waitFor(() -> {
            try (ZipFile zip = new ZipFile(file)) {
                return new String(zip.getInputStream(zip.getEntry("database.xml")).readAllBytes(), "UTF-8");
            } catch (Exception e) {
                return null;
            }
        });
    }

    // the sorted keys of each pool's rows in a portal file's database.xml ("left:right" for a pair)
    public static String keys(String xml, String... pools) {
        String all = "";
        for (String pool : pools) {
            // Only the first pool element with the name is read. A missing pool gives an empty
            // set, "[]".
            int start = xml.indexOf("<pool name=\"" + pool + "\">");
            Set<String> keys = new TreeSet<>();
            // Group 2 is a plain key. Groups 3 and 4 are a pair's left and right, which must
            // appear in that order with one space between them.
            Matcher m = Pattern.compile("<object (key=\"([^\"]*)|left=\"([^\"]*)\" right=\"([^\"]*))")
                    .matcher(start < 0 ? "" : xml.substring(start, xml.indexOf("</pool>", start)));
            while (m.find())
                keys.add(m.group(2) != null ? m.group(2) : m.group(3) + ":" + m.group(4));
            // Each pool's sorted set is appended in its printed form. For example, keys 10 and 2,
            // then pair 3,4, give "[10, 2][3:4]", because the sort is by string.
            all += keys;
        }
        return all;
    }
}
