/*
 * Tests the start screen's server list, whose entries live under the "servers" key of the
 * "solviTix/start" user node, saved before and restored after each test. The test opens the Add
 * server form and checks the default port and two refused hosts. It then saves the fixture server
 * and finds it in the stored list. Expanding its tree node loads the server's version and
 * instances, and deleting it removes the entry again. The helpers run a task on the event thread
 * and return its result, split the stored list, and expect a form validation to fail.
 */
package solvitix.modules.start;

import static org.junit.Assert.*;
import static solvitix.project.SessionFixture.*;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.application.gui.StandardFormFrame;
import solvitix.project.GuiProbe;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.gui.form.Form;
import torn.util.ValidationException;

public class ServerInstancesPaneTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    private final Preferences prefs = Preferences.userRoot().node("solviTix/start");
    private String saved;

    @Before
    public void save() {
        saved = prefs.get("servers", null);
    }

    @After
    public void restore() throws Exception {
        if (saved == null)
            prefs.remove("servers");
        else
            prefs.put("servers", saved);
        closeAll();
    }

    // the Add server form (default port, host checks), the saved list, the server's version and instances, delete
    @Test
    public void aServerIsAddedBrowsedAndDeleted() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The pane is created before createServer in the same event-thread task; its tree is
            // searched later.
            ServerInstancesPane.getPane();
            ServerInstancesPane.createServer();
        });
        StandardFormFrame frame = (StandardFormFrame) waitFor(() -> find(StandardFormFrame.class));
        Form form = frame.getForm();
        String entry = "localhost:" + server.port();
        SwingUtilities.invokeAndWait(() -> {
            // A new server form starts with port 5465.
            assertEquals(5465, form.getField("port"));
            form.setField("host", null);
            // An empty host is refused with any message.
            assertRefused(form, null);
            form.setField("host", entry);
            // A host that carries its own ":port" is refused with the illegal-host message.
            assertRefused(form, Language.getText("sessions.servers.illegal-host"));
            form.setField("host", "localhost");
            form.setField("port", server.port());
            frame.ok();
        });
        assertFalse(frame.isVisible());
        // The stored entry is the host and port joined by a colon.
        assertTrue(servers().contains(entry));

        JTree tree = GuiProbe.first((Container) ServerInstancesPane.getPane(), JTree.class, t -> true);
        TreeModel model = tree.getModel();
        TreePath path = (TreePath) onEdt(() -> {
            // Scans the root's children for the server with this name and builds the path root →
            // server, or null when no child matches.
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
                if (((ServerInstancesPane.PalioServer) model.getChild(model.getRoot(), i)).getName().equals(entry))
                    return new TreePath(new Object[] {model.getRoot(), model.getChild(model.getRoot(), i)});
            return null;
        });
        ServerInstancesPane.PalioServer added = (ServerInstancesPane.PalioServer) path.getLastPathComponent();
        SwingUtilities.invokeAndWait(() -> tree.expandPath(path));
        // Expanding the node loads the server's details: its name gains the version suffix and it
        // gets one instance child.
        waitFor(() -> onEdt(() -> added.getName().equals(entry + " (7.4.2)") && model.getChildCount(added) == 1));
        assertEquals("demo", ((ServerInstancesPane.PalioInstance) onEdt(() -> model.getChild(added, 0))).getName());

        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionPath(path);
            ServerInstancesPane.deleteServer();
        });
        assertFalse(servers().contains(entry));
    }

    private static Object onEdt(Callable<Object> job) throws Exception {
        FutureTask<Object> task = new FutureTask<>(job);
        SwingUtilities.invokeAndWait(task);
        // get() returns the task's result, or throws an ExecutionException wrapping what the task
        // threw.
        return task.get();
    }

    private List<String> servers() {
        // The bar is escaped because split takes a regular expression; an absent key gives a list
        // holding one empty string.
        return Arrays.asList(prefs.get("servers", "").split("\\|"));
    }

    private static void assertRefused(Form form, String reason) {
        try {
            form.validateContents();
            // The AssertionError from fail is not a ValidationException, so it passes the catch
            // and fails the test.
            fail("accepted " + form.getField("host"));
        } catch (ValidationException e) {
            // A null reason accepts any message; otherwise the message must end with the given
            // reason.
            assertTrue(e.getMessage(), reason == null || e.getMessage().endsWith(reason));
        }
    }
}
