/*
 * Covers logging on through the login dialog: success, a reconnect under another login, a refused
 * password and the server version checks. A refused attempt shows as a "cannot-start-session"
 * record on the session logger, whose exception holds the reason. logOnTo keeps the last login
 * dialog in a field so refusal can cancel it.
 */
package solvitix.project;

import static org.junit.Assert.*;
import static solvitix.project.SessionFixture.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.application.session.DefaultSessionSource;
import palio.application.session.WorkspaceManager;
import palio.services.users.DesignerUser;
import solvitix.Application;
import solvitix.Version;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.net.server.Server;
import torn.stdframe.LoginDialog;

public class SessionLogonTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    private final GuiProbe.Log sessionLog = new GuiProbe.Log("solvitix.session");
    /**
     * Set by logOnTo and passed to refusal in the version test.
     */
    private LoginDialog dialog;

    @After
    public void close() throws Exception {
        sessionLog.close();
        SessionFixture.closeAll();
    }

    @Test
    public void aDesignerLogsOn() throws Exception {
        Session session = SessionFixture.logOn(server, "anna", "anna");
        assertTrue(session.getUser() instanceof DesignerUser);
        assertNotNull(session.palio().context().get(palio.services.designer.PalioMetaData.types().getObjectId(1L)));
    }

    @Test
    public void aSessionLoggedOnAgainUnderAnotherLoginHasThatUser() throws Exception {
        Session session = SessionFixture.logOn(server, "anna", "anna");
        SwingUtilities.invokeAndWait(session::closeSession);
        // invokeLater returns at once, so the test thread can find the login dialog and enter the
        // other login.
        SwingUtilities.invokeLater(session::startLogon);
        LoginDialog dialog = (LoginDialog) waitFor(() -> find(LoginDialog.class));
        SwingUtilities.invokeAndWait(() -> {
            dialog.setLogin("piotr");
            dialog.setPassword("piotr");
            click(dialog, "OK");
        });
        waitFor(session::isConnected);
        // The same Session object reconnects, now with the new user.
        assertEquals("piotr", session.getUser().getLogin());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        SwingUtilities.invokeLater(() -> Application.openSession(new DefaultSessionSource("anna", "wrong", "localhost", server.port(), "demo")));
        // ok confirms the credentials from the session source; after the refusal no session is
        // registered.
        assertNotNull(refusal(ok()));
        assertTrue(WorkspaceManager.getSessions().isEmpty());
    }

    // the server's versions, answered by a server of the test's own
    @Test
    public void theServerVersionsAreChecked() throws Exception {
        Map<String, String> versions = new HashMap<>();
        // Port 0 lets the system pick a free port, read back with getPort. Each call gets a copy
        // of versions, so each logon sees the values put just before it.
        Server stub = new Server(0, c -> new DesignerUser(1L, (String) c[1], (String) c[0], null, null));
        stub.register("palio.instance", call -> {
            call.listenTo();
            call.say(new HashMap<>(versions));
        });
        stub.start();
        GuiProbe.Log appLog = new GuiProbe.Log("palio.application");
        try {
            versions.put("PALIO", "7.3.9");
            logOnTo(stub);
            // Server version 7.3.9 is refused with tooNewClient, naming it and the required
            // version.
            assertEquals(Language.getText("designer-versions.tooNewClient", "7.3.9", Version.getRequiredPalioVersion()), refusal(dialog).getMessage());

            // A server version that extends the required one passes; the required designer build,
            // one above this client's, then brings tooOldClient.
            versions.put("PALIO", Version.getRequiredPalioVersion() + ".1");
            String build = String.valueOf(Integer.parseInt(Version.getBuildNumber()) + 1);
            versions.put("REQUIRED_DESIGNER", build);
            logOnTo(stub);
            assertEquals(Language.getText("designer-versions.tooOldClient", Version.getBuildNumber(), build), refusal(dialog).getMessage());

            // an old database is only a warning
            versions.put("REQUIRED_DESIGNER", Version.getBuildNumber());
            versions.put("DATABASE", "7.4");
            versions.put("REQUIRED_DATABASE", "7.5");
            Session session = logOnTo(stub);
            // The database warning is logged on palio.application, and the session still connects.
            appLog.waitFor(Language.getText("designer-versions.tooOldDatabase", "7.4", "7.5"));
            waitFor(session::isConnected);
            SwingUtilities.invokeAndWait(session::closeSession);
        } finally {
            // finally detaches the handler and stops the stub even when an assertion fails.
            appLog.close();
            stub.stop();
        }
    }

    private Session logOnTo(Server stub) throws Exception {
        // Built directly, not through Application.openSession, so it points at the stub's port.
        Session session = new Session(new DefaultSessionSource("anna", "anna", "localhost", stub.getPort(), "demo"));
        SwingUtilities.invokeLater(session::startLogon);
        dialog = ok();
        return session;
    }

    private static LoginDialog ok() throws Exception {
        LoginDialog dialog = (LoginDialog) waitFor(() -> find(LoginDialog.class));
        SwingUtilities.invokeAndWait(() -> click(dialog, "OK"));
        return dialog;
    }

    // a refused attempt: the reason is logged, the login dialog comes back (and is cancelled)
    private Throwable refusal(LoginDialog dialog) throws Exception {
        Throwable reason = sessionLog.waitFor("cannot-start-session").getThrown();
        // Clearing makes the next refusal wait for a new record instead of matching this one.
        sessionLog.records.clear();
        // The dialog returns after a refusal; it is cancelled, and the test waits until it is
        // disposed.
        waitFor(dialog::isShowing);
        SwingUtilities.invokeAndWait(() -> click(dialog, "Cancel"));
        waitFor(() -> !dialog.isDisplayable());
        return reason;
    }
}
