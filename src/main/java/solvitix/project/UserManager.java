/*
 * Both static methods work on the given session's logged-on user and show their results in dialogs
 * over the session's main frame. changePassword asks for the old password and the new one twice,
 * checks locally that the two new entries match, and only then sends the change to the server.
 * yourAccount lists login, user name, instance, host:port and roles in one message.
 */
package solvitix.project;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import solvitix.main.MainFrame;
import solvitix.util.Language;

import palio.application.gui.SpringUtilities;
import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;

// The logged-on user's account: its details, and the change of its password.
public class UserManager {
    public static void changePassword(Session session) {
        JPasswordField oldPassword = new JPasswordField(16), newPassword = new JPasswordField(16), repeated = new JPasswordField(16);
        Component form = SpringUtilities.makeCompactGrid(3, 2, 8, 8, false, false, new Component[] {
            new JLabel(Language.getText("sessions.password.old")), oldPassword,
            new JLabel(Language.getText("sessions.password.new")), newPassword,
            new JLabel(Language.getText("sessions.password.repeat")), repeated});
        Component parent = MainFrame.getFrame(session);
        // Cancelling or closing the dialog ends here, with no check and no server call.
        if (JOptionPane.showConfirmDialog(parent, form, Language.getText("sessions.change-password"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        String password = new String(newPassword.getPassword());
        // Only the two new entries are compared here. The old password is just passed on, and any
        // failure of the change is shown from the OmeaException.
        if (!password.equals(new String(repeated.getPassword()))) {
            Messages.showErrorMessage(Language.getText("sessions.password.mismatch"));
            return;
        }
        try {
            // The login comes from the session, so this changes only the current user's password.
            session.changeUserPassword(session.getUser().getLogin(), new String(oldPassword.getPassword()), password);
            Messages.showInfoMessage(parent, Language.getText("sessions.password.changed"));
        } catch (OmeaException e) {
            Messages.showErrorMessage(e);
        }
    }

    public static void yourAccount(Session session) {
        // Roles are joined with commas, e.g. "admin, editor".
        Messages.showInfoMessage(MainFrame.getFrame(session), Language.getText("sessions.your-account.text",
                session.getUser().getLogin(), session.getUserName(), session.getSource().getInstance(),
                session.getSource().getHost() + ":" + session.getSource().getPort(), String.join(", ", session.getRoles())));
    }
}
