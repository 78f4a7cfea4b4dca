/*
 * Subclasses supply the default file name and the request object. actionPerformed takes the
 * selected id, asks for the target file on the calling thread, then runs the service call and the
 * file write inside a MonitoredBackgroundProcess, so the user is told to wait.
 */
package solvitix.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import solvitix.project.Session;

import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.CallCases;
import torn.omea.gui.selectors.Selector;
import torn.util.Property;
import torn.util.ResourceManager;

/*
 * Saves the file of the selected item to a file the user chooses: the service answers the download request
 * with the file's bytes (or a Throwable).
 */
public abstract class DownloadFileAction extends ExtendedAction {

	private final Selector selector;
	private final Session session;
	private final String service;

	// the texts are the same for every item type
	public DownloadFileAction(Selector selector, String type, Session session, String service) {
		super(Language.getText("actions.download"),
				new Property("ShortDescription", Language.getText("actions.download-description")),
				new Property("SmallIcon", ResourceManager.getIcon("small/save.gif")),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")));
		this.selector = selector;
		this.session = session;
		this.service = service;
		// Enables the action only while an item is selected; actionPerformed still checks for
		// null.
		ActionBuilder.enableWhenItemSelected(selector, this);
	}

	protected abstract String getDefaultName(OmeaObjectId id) throws OmeaException;

	protected abstract Object createDownloadRequest(OmeaObjectId id);

	public void actionPerformed(ActionEvent e) {
		final OmeaObjectId id = (OmeaObjectId) selector.getSelectedItem();
		if (id == null)
			return;
		final File file;
		try {
			file = FileOperation.getFileToSave(selector.getPane(), getDefaultName(id));
		} catch (OmeaException ex) {
			Messages.showErrorMessage(ex);
			return;
		}
		// Null means the dialog was cancelled or overwriting was declined.
		if (file == null)
			return;
		new MonitoredBackgroundProcess("Downloading file", false, selector.getPane(), Language.getText("actions.download-please-wait")) {
			public void performProcess() {
				try {
					// A Throwable answer is wrapped and rethrown, so it reaches the same error
					// message as a failed call; a non-byte[] answer fails the cast and is shown
					// there as well.
					Object result = CallCases.query(session.getConnection(), service, createDownloadRequest(id)).call();
					if (result instanceof Throwable)
						throw new OmeaException((Throwable) result);
					// Creates the file, or truncates it when it exists.
					Files.write(file.toPath(), (byte[]) result);
				} catch (Exception ex) {
					Messages.showErrorMessage(ex);
				}
			}
		}.start();
	}
}
