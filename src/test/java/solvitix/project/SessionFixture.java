package solvitix.project;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.WorkspaceManager;
import solvitix.Application;
import standin.ServerFixture;
import torn.stdframe.LoginDialog;

// Test helper: logs on to the stand-in server as a user does (Application.openSession, the login dialog's OK),
// and closes every session and window after the test.
public class SessionFixture {
    public static Session logOn(ServerFixture server, String login, String password) throws Exception {
        // invokeLater because opening the session shows a modal login dialog.
        SwingUtilities.invokeLater(() -> Application.openSession(new DefaultSessionSource(login, password, "localhost", server.port(), "demo")));
        LoginDialog dialog = (LoginDialog) waitFor(() -> find(LoginDialog.class));
        // The login and password are already in the session source; OK only confirms them.
        SwingUtilities.invokeAndWait(() -> click(dialog, "OK"));
        return (Session) waitFor(() -> {
            CommonsSession session = WorkspaceManager.getActiveContext();
            // Only a connected active session of this login counts, so a session left from another
            // login is not taken.
            return session != null && ((Session) session).isConnected() && login.equals(session.getSource().getDefaultLogin()) ? session : null;
        });
    }

    public static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Copied to an array because removeSession changes the collection being walked.
            for (CommonsSession session : WorkspaceManager.getSessions().toArray(new CommonsSession[0])) {
                ((Session) session).closeSession();
                WorkspaceManager.removeSession(session);
            }
            // Every window is disposed, hidden ones too, so find in the next test sees none of
            // them.
            for (Window window : Window.getWindows())
                window.dispose();
        });
    }

    // the first showing window of the class
    public static Window find(Class<? extends Window> type) {
        for (Window window : Window.getWindows())
            if (type.isInstance(window) && window.isShowing())
                return window;
        return null;
    }

    // clicks the button with the text inside the container; false when there is none
    public static boolean click(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
                return true;
            }
            if (c instanceof Container && click((Container) c, text))
                return true;
        }
        return false;
    }

    // polls up to 10 s for a non-null, non-false value
    public static Object waitFor(Callable<Object> condition) throws Exception {
        // 200 polls × 50 ms = 10 s; a condition that throws ends the wait at once.
        for (int i = 0; i < 200; i++) {
            Object value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
