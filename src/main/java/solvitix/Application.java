/*
 * Starts the Designer on the event thread: applies the look and feel saved in preferences,
 * installs a global listener that exits the JVM once no window is visible, then opens the
 * new-connection dialog. openSession builds a Session and starts its logon; only after the session
 * reports that it has started does it get a main window and become the workspace's active context.
 */
package solvitix;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import solvitix.main.MainFrame;
import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;
import solvitix.util.DesignerLogger;
import solvitix.util.Language;

import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionListener;
import palio.application.session.SessionSource;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

import torn.prefs.Preferences;

// Palio Designer: starts with the new-session window (favourites and servers); each session that logs on gets
// its main window. The program ends when none of its windows is left showing.
public class Application {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // Null default: with no saved choice no installed look and feel matches, so the
            // default one stays.
            String lookAndFeel = Preferences.getGlobalInstance().node("/gui/general").getString("look-and-feel", null);
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if (info.getName().equals(lookAndFeel)) {
                    try {
                        UIManager.setLookAndFeel(info.getClassName());
                    } catch (Exception e) {
                        // A look and feel that fails to load is only logged; startup carries on
                        // with the current one.
                        DesignerLogger.getLogger("solvitix.application").log(Level.WARNING, lookAndFeel, e);
                    }
                }
            }
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                // && binds tighter than ||, so a hidden Window, or any WINDOW_CLOSED event, starts
                // the check.
                if (e.getID() == ComponentEvent.COMPONENT_HIDDEN && e.getSource() instanceof Window || e.getID() == WindowEvent.WINDOW_CLOSED) {
                    // A single visible window of any kind, dialogs included, keeps the program
                    // running.
                    for (Window window : Window.getWindows())
                        if (window.isVisible())
                            return;
                    // Reached only when no window is left visible, so the JVM ends even though the
                    // event thread is still alive.
                    System.exit(0);
                }
            }, AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
            SessionsPane.showNewConnectionDialog();
        });
    }

    public static void openSession(String host, int port, String instance) {
        openSession(new DefaultSessionSource(null, null, host, port, instance));
    }

    // A new session of the source logs on; once it has, it joins the workspace with its main window.
    public static void openSession(SessionSource source) {
        final Session session = new Session(source);
        session.addSessionListener(new SessionListener() {
            public void sessionStarted(CommonsSession s) {
                // Checked so that a session reporting sessionStarted more than once still gets
                // only one MainFrame.
                if (MainFrame.getFrame(session) == null)
                    new MainFrame(session);
                WorkspaceManager.addSession(session);
                // The session is added to the workspace first and only then made the active
                // context.
                WorkspaceManager.setActiveContext(session);
            }

            // The other session events need no handling here.
            public void sessionFinished(CommonsSession s) {
            }

            public void connectionEstablished(CommonsSession s) {
            }

            public void connectionLost(CommonsSession s, Exception cause) {
            }
        });
        // The listener is added before the logon starts, so sessionStarted cannot fire before
        // anyone listens.
        session.startLogon();
    }

    public static void closeSessionWithConfirm(Component parent, Session session) {
        // Runs on the event thread, as Messages.confirm expects; the session is closed only when
        // the user answers Yes.
        if (Messages.confirm(parent, Language.getText("sessions.disconnect-confirm", session.getName())))
            session.closeSession();
    }
}
