/*
 * Checks the session's calls against the test server once a user is logged on: account and
 * password dialogs, data reload, notifications, direct queries and user creation. Log handlers on
 * the executor, versioner and portal-files loggers catch results the server sends later, so tests
 * can wait for them by message. Handlers are detached after each test, before sessions and windows
 * close.
 */
package solvitix.project;

import static org.junit.Assert.*;
import static solvitix.project.SessionFixture.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.services.designer.PalioMetaData;
import palio.services.modules.PalioModuleEntry;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.omea.net.NotificationConsumer;

public class SessionCallsTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    /**
     * JUnit makes a new instance per test, so each test gets fresh handlers and no records carry
     * over.
     */
    private final GuiProbe.Log executor = new GuiProbe.Log("solvitix.services.executor"),
            versioner = new GuiProbe.Log("solvitix.services.versioner"), portal = new GuiProbe.Log("solvitix.portal-files");

    @After
    public void close() throws Exception {
        Arrays.asList(executor, versioner, portal).forEach(GuiProbe.Log::close);
        closeAll();
    }

    // Your account shows the server's user; Change password makes the new one the one that logs on
    @Test
    public void aDesignerChangesHisPassword() throws Exception {
        Session session = logOn(server, "anna", "anna");
        SwingUtilities.invokeLater(() -> UserManager.yourAccount(session));
        // The account message must hold the full name and, later, both roles.
        JOptionPane account = GuiProbe.optionPane();
        assertTrue(account.getMessage().toString(), account.getMessage().toString().matches("(?s).*Anna Nowak.*DESIGNER, VERSIONER.*"));
        GuiProbe.answer(account, JOptionPane.OK_OPTION);

        SwingUtilities.invokeLater(() -> UserManager.changePassword(session));
        JOptionPane form = GuiProbe.optionPane();
        // Fields in layout order: current password, new password, and its repeat.
        List<JPasswordField> fields = GuiProbe.all(form, JPasswordField.class);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("anna");
            fields.get(1).setText("secret");
            fields.get(2).setText("secret");
        });
        GuiProbe.answer(form, JOptionPane.OK_OPTION);
        // Answering the form brings a second option pane confirming the change.
        JOptionPane done = GuiProbe.optionPane();
        assertEquals(Language.getText("sessions.password.changed"), done.getMessage());
        GuiProbe.answer(done, JOptionPane.OK_OPTION);
        closeAll();
        // closeAll ends the session, so this logon proves the server now accepts "secret".
        assertTrue(logOn(server, "anna", "secret").isConnected());
    }

    // reloading reconnects the data and restarts the notification readers
    @Test
    public void reloadReconnectsTheData() throws Exception {
        Session session = logOn(server, "anna", "anna");
        List<String> events = new CopyOnWriteArrayList<>();
        session.registerConsumer("palio.connectors", new NotificationConsumer() {
            public void subscriptionStarted() {
                events.add("started");
            }

            public void subscriptionStoped() {
                events.add("stopped");
            }

            public void consumeNotification(Object message) {
            }
        });
        // Events are cleared only after the subscription has started, so the reload's own events
        // are seen alone.
        waitFor(() -> events.contains("started"));
        events.clear();
        SwingUtilities.invokeAndWait(session::refreshData);
        // This is checked without polling, so refreshData must stop and restart the subscription
        // before it returns on the event thread, in that order.
        assertEquals(Arrays.asList("stopped", "started"), events);
        assertEquals("Portal", session.palio().context().get(PalioMetaData.types().getObjectId(1L)).getAttribute("name"));
    }

    // the results that the server sends later are logged: executor, version file made, portal file executed
    @Test
    public void serverNotificationsAreLogged() throws Exception {
        Session session = logOn(server, "anna", "anna");
        session.startExecution(4L);
        // The first record is read at once, so startExecution logs the start before returning; the
        // success record comes later, carrying the execution result as its first parameter.
        assertEquals(Language.getText("objects.executor.background-execution-started", "4"), executor.records.get(0).getMessage());
        LogRecord done = executor.waitFor(Language.getText("objects.executor.successful-background", "4"));
        assertEquals(session.getExecutionResult(4L), done.getParameters()[0].toString());

        session.startVersionFileCreation(2L, 1L, "1.1");
        assertEquals(Level.INFO, versioner.waitFor(Language.getText("versions.file-created")).getLevel());
        // Unknown file key 99 with no version fails, and the failure is logged with its exception.
        session.startVersionFileCreation(99L, null, "none");
        assertNotNull(versioner.waitFor(Language.getText("versions.cannot-create-file")).getThrown());

        session.executeVersionFile(1L, new String[0]);
        assertEquals(Level.INFO, portal.waitFor(Language.getText("portal-files.execute-completed")).getLevel());
    }

    // execution result, compilation log, module catalogue and default page, as the server's data give them
    @Test
    public void theServerAnswersTheSessionsCalls() throws Exception {
        Session session = logOn(server, "anna", "anna");
        assertEquals("cleanup finished", session.getExecutionResult(4L).trim());
        assertArrayEquals(new String[] {"portal.lib.x, line 2: '(' is not closed"}, session.getCompilationLog(3L, "portal.lib.x", "a\n(b"));

        PalioModuleEntry[] modules = session.getAllModules();
        assertEquals(4, modules.length);
        assertEquals("text", modules[1].getName());
        assertEquals("toUpper", session.getFunctions("text")[0].getName());

        assertEquals(Long.valueOf(1), session.getDefaultPageId());
        session.setDefaultPageId(2L);
        // The new default page applies later, so the test polls for it.
        waitFor(() -> Long.valueOf(2).equals(session.getDefaultPageId()));
    }

    // the administrator creates a designer user, kept in the server's data
    @Test
    public void theAdministratorCreatesADesignerUser() throws Exception {
        Session admin = logOn(server, "admin", "admin");
        Long id = admin.createDesignerUser("ewa", "Ewa", "Lis", "ewa", "Tester");
        SimplePool users = (SimplePool) PalioMetaData.getInstance().getPool("designer-users");
        // The user is found by login in the server's own data, and the returned id must map to
        // that record through the pool.
        ObjectData user = server.demo().selectList(Queries.all(users)).stream().filter(u -> "ewa".equals(u.getAttribute("login"))).findFirst().get();
        assertEquals(users.getObjectId(id), user.getId());
        assertEquals("Lis", user.getAttribute("lastName"));
    }
}
