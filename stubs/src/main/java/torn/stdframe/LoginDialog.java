// Stand-in for the torn framework's LoginDialog: a modal dialog asking for a login and a password.
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class LoginDialog extends JDialog {
    private final JTextField login = new JTextField(16);
    private final JPasswordField password = new JPasswordField(16);
    private boolean confirmed;

    public LoginDialog() {
        super((Frame) null, "Login", true);
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        fields.add(new JLabel("Login:"));
        fields.add(login);
        fields.add(new JLabel("Password:"));
        fields.add(password);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> close(true));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    public String getLogin() {
        return login.getText();
    }

    public void setLogin(String value) {
        login.setText(value);
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public void setPassword(String value) {
        password.setText(value);
    }

    // Shows the dialog and waits; true when the user confirmed with OK, false when cancelled or closed.
    public boolean showDialog() {
        confirmed = false;
        (getLogin().isEmpty() ? login : password).requestFocusInWindow();
        setVisible(true);
        return confirmed;
    }

    private void close(boolean confirm) {
        confirmed = confirm;
        setVisible(false);
    }
}
