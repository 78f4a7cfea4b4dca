package palio.application.session;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;

import javax.swing.JOptionPane;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Client;
import torn.stdframe.LoginDialog;
import torn.util.process.ProcessMonitor;

/**
 * Logs on to a server: asks for the login and password, connects in the background while a wait
 * dialog is shown, and on failure shows the error and asks again. Start it on the event dispatch thread;
 * loginAttemptFinished() is called there at the end, with getSession() null when the user gave up.
 */
public abstract class LoginProcess {

	private final boolean askAgain;
	private final boolean monitored;
	private final Component parent;

	private Image loginDialogIcon;
	private String loginDialogTitle = "Log on to Palio";
	private LoginDialog dialog;
	private Client session;

	// askAgain: show the dialog again after a failed attempt; monitored: show a wait dialog while logging on;
	// parent: the component the dialogs are placed over, or null
	public LoginProcess(boolean askAgain, boolean monitored, Component parent) {
		this.askAgain = askAgain;
		this.monitored = monitored;
		this.parent = parent;
	}

	// the client that logs on with these credentials
	protected abstract Client createSession(String login, String password);

	// connects the new client and reads what the session needs; runs in the background
	protected abstract void initializeSession(Client session) throws OmeaException;

	protected void loginAttemptFinished() {
	}

	protected void showErrorMessage(Exception ex) {
		JOptionPane.showMessageDialog(parent, ex.getMessage(), loginDialogTitle, JOptionPane.ERROR_MESSAGE);
	}

	protected LoginDialog createLoginDialog() {
		return new LoginDialog();
	}

	protected ProcessMonitor createLoginMonitor(Runnable process) {
		ProcessMonitor monitor = new ProcessMonitor(process, "Logging on...");
		monitor.setWaitDialogParent(parent);
		return monitor;
	}

	public Client getSession() {
		return session;
	}

	public void setLoginDialogIcon(Image icon) {
		loginDialogIcon = icon;
	}

	public String getLoginDialogTitle() {
		return loginDialogTitle;
	}

	public void setLoginDialogTitle(String title) {
		loginDialogTitle = title;
	}

	public void start() {
		if (dialog == null) {
			dialog = createLoginDialog();
			dialog.setTitle(loginDialogTitle);
			if (loginDialogIcon != null)
				dialog.setIconImage(loginDialogIcon);
			dialog.setLocationRelativeTo(parent);
		}
		if (!dialog.showDialog()) {
			finish();
			return;
		}
		final String login = dialog.getLogin();
		final String password = dialog.getPassword();
		Runnable process = new Runnable() {
			public void run() {
				final Client client = createSession(login, password);
				Exception failure = null;
				try {
					initializeSession(client);
				}
				catch (Exception ex) {
					failure = ex;
					client.shutdown();
				}
				final Exception error = failure;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						attemptDone(client, error);
					}
				});
			}
		};
		if (monitored)
			createLoginMonitor(process).start();
		else
			new Thread(process, "login").start();
	}

	private void attemptDone(Client client, Exception error) {
		if (error == null) {
			session = client;
			finish();
			return;
		}
		showErrorMessage(error);
		if (askAgain)
			start();
		else
			finish();
	}

	private void finish() {
		dialog.dispose();
		loginAttemptFinished();
	}
}
