/*
 * Offers a modal options form. When it is confirmed, the action asks for a portal file and uploads
 * it over the session's connection to the "palio.portal-files" call for execution on the server.
 * The option names sent are the ids of the yes/no fields that are ticked. The exchange sends the
 * options and fails on a Throwable answer, then streams the file with progress in kilobytes.
 * Finally it sends "CANCELLED" if the user cancelled, or CONFIRMATION otherwise, and reads the
 * reply. The upload runs as a background process. Its file stream is opened before the process
 * starts and closed in processFinished.
 */
package solvitix.gui.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JViewport;

import solvitix.project.Session;
import solvitix.util.FileOperation;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.StandardFormFrame;
import palio.application.log.CommonsLogger;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess3;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.LargeTransferMonitor;
import torn.omea.net.UploadFileProtocole;
import torn.util.Property;
import torn.util.ResourceManager;

public class UploadAndExecutePortalFileAction extends ExtendedAction implements Factory {
	private final Session session;
	private final Component parent;
	/**
	 * Obtained from reuseOneWindow with this action as the factory, so createObject supplies the
	 * window that popupWindow shows.
	 */
	private final WindowPopupProxy popupProxy;
	
	
	/*---------------------------------------------
	|	CONSTRUCTOR
	---------------------------------------------*/

	public UploadAndExecutePortalFileAction(Session session, Component parent) {
		super(
			Language.getText("portal-files.upload-execute"),
			new Property("ShortDescription", Language.getText("portal-files.upload-execute.description")),
			new Property("MenuItemIcon", ResourceManager.getIcon("cool/pages.gif")),
			new Property("SmallIcon", ResourceManager.getIcon("cool/pages.gif")));

		this.session = session;
		this.parent = parent;
		this.popupProxy = WindowPopupManager.reuseOneWindow(this);
	}


	/*---------------------------------------------
	|	ACTION
	---------------------------------------------*/

	public void actionPerformed(ActionEvent e) {
		popupProxy.popupWindow();
	}


	/*---------------------------------------------
	|	PUBLIC METHODS
	---------------------------------------------*/

	public Object createObject() {
		// Factory method called through popupProxy to build the options window.
		return new MyFrame();
	}


	/*---------------------------------------------
	|	MY FRAME
	---------------------------------------------*/

	private class MyFrame extends StandardFormFrame {
		public MyFrame() {
			super(
				Language.getText("portal-files.upload-execute"),
				75
			);

			// build window
			setModal(true);
			// The frame is modal and takes its owner from the component that triggered the action.
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();

			// position window
			GUIUtils.centerOn(this, parent.getParent() instanceof JViewport ? parent.getParent() : parent);
		}

		protected Form createForm() {
			StandardForm form = new StandardForm();

			// Each field id also serves as the option name sent to the server.
			form.addYesNoField("delete-all", Language.getText("portal-files.execute.delete-all"));
			form.setFieldToolTipText("delete-all", Language.getText("portal-files.execute.delete-all-tooltip"));
			form.addBevelSeparator();

			form.addYesNoField("ignore-media", Language.getText("portal-files.execute.ignore-media"));
			form.addYesNoField("ignore-privs", Language.getText("portal-files.execute.ignore-privs"));
			form.addYesNoField("ignore-roles", Language.getText("portal-files.execute.ignore-roles"));
			form.addYesNoField("ignore-tasks", Language.getText("portal-files.execute.ignore-tasks"));
			form.addYesNoField("ignore-params", Language.getText("portal-files.execute.ignore-params"));
			form.addBevelSeparator();

			form.addFormListener(new FormListener() {
				public void fieldAdded(FormEvent e) {
				}

				public void dataChanged(FormEvent e) {
					// Runs on every change, including programmatic ones. ignore-roles stays
					// editable only while ignore-privs is exactly FALSE.
					form.setFieldEditable("ignore-roles", Boolean.FALSE.equals(form.getField("ignore-privs")));

					// Only user edits force ignore-roles. Ticking ignore-privs sets ignore-roles
					// to true and locks it, while later programmatic changes leave its value
					// alone.
					if ( !e.isUserAction())
						return;

					// ignoring privileges implies ignoring roles
					if (Boolean.TRUE.equals(form.getField("ignore-privs")))
						form.setField("ignore-roles", Boolean.TRUE);
				}
			});

			return form;
		}

		protected boolean performAction() {
			// create list of options
			ArrayList<String> options = new ArrayList<String>(5);

			// Only fields holding exactly Boolean.TRUE become options. Ticking delete-all and
			// ignore-media, for example, sends those two names in the order getFields yields them.
			for (Object fieldId : getForm().getFields()) {
				if (Boolean.TRUE.equals(getForm().getField(fieldId)))
					options.add((String) fieldId);
			}

			// ask for a file source
			final File fileToExecute = FileOperation.getFileToOpen(this);
			if (fileToExecute == null)
				return false;

			// create process
			try {
				// The constructor opens the file, so a file that cannot be opened fails here
				// before the background process starts.
				new UploadFileProcess(options.toArray(new String[options.size()]), fileToExecute).start();
				return true;
			} catch (FileNotFoundException e) {
				Messages.showErrorMessage(e);
				return false;
			}
		}
	}


	/*---------------------------------------------
	|	INNER CLASSES
	---------------------------------------------*/

	private class UploadFileProcess extends MonitoredBackgroundProcess3 {
		private final String[] options;
		private final File sourceFile;
		/**
		 * Opened in the constructor and closed in processFinished, not by performProcess.
		 */
		private final InputStream source;
		/**
		 * The formatted total size, shown in every progress note.
		 */
		private String fileSize;


		/*---------------------------------------------
		|	CONSTRUCTOR
		---------------------------------------------*/

		public UploadFileProcess(String[] options, File sourceFile) throws FileNotFoundException {
			// The range starts at 0 to 100 and is replaced by the file size in kilobytes once the
			// server has accepted the options.
			super(
				"Uploading file to database",
				UploadAndExecutePortalFileAction.this.parent,
				Language.getText("portal-files.uploading-please-wait"),
				0,
				100);

			this.options = options;
			this.sourceFile = sourceFile;
			this.source = new BufferedInputStream(new FileInputStream(this.sourceFile));
		}


		/*---------------------------------------------
		|	PUBLIC METHODS
		---------------------------------------------*/

		public void performProcess() {
			if (isCanceled())
				return;

			// create a connection
			Client client;
			Call call;
			try {
				// create call
				client = session.getConnection();
				call = client.newCall("palio.portal-files", true);
				try {
					// say options and listen for answer
					Object response;
					// A first I/O failure restarts the call and resends the options once. A second
					// failure reaches the outer handler.
					try {
						call.say(options);
						response = call.listenTo();
					} catch (OmeaIOException e1) {
						client.restartCall(call);
						call.say(options);
						response = call.listenTo();
					}

					// if throwable - exit
					if (response instanceof Throwable)
						throw (Throwable)response;

					// set progress bar maximum
					long fileSize = sourceFile.length();
					this.fileSize = Utils.formatBytes(fileSize);
					// Progress is counted in whole kilobytes to fit an int. A 3,000,000-byte file
					// gives a maximum of 2929, and transferProgress divides by 1024 as well so the
					// units match.
					setMaximum((int)(fileSize / 1024L));
				} catch (Throwable throwable) {
					// close the call only on failure; it is still needed for the upload
					client.finishCall(call);
					throw throwable;
				}
			} catch (Throwable e) {
				// standard error thrown
				executeGUI_ifNotCancelled(Messages.runnable_showErrorMessage(e));
				return;
			}

			// upload the file
			try {
				// upload file
				boolean completed = UploadFileProtocole.sendFile(source, call, new LargeTransferMonitor() {
					// The transfer polls this, so a cancel in the progress dialog stops sending.
					public boolean askForCancel() {
						return isCanceled();
					}

					public void transferProgress(long fileTransferred) {
						// Reports kilobytes done and a note such as transferred size against
						// fileSize.
						setProgressAndNote((int)(fileTransferred / 1024L), Language.getText("portal-files.uploaded", Utils.formatBytes(fileTransferred), fileSize));
					}

					public void sourceFailed(Throwable error) {
						// Source failures (reading the local file) and target failures (the server
						// side) are reported with different messages.
						executeGUI_ifNotCancelled(Messages.runnable_showErrorMessage("portal-files.upload-source-failed", error));
					}

					public void targetFailed(Throwable error) {
						executeGUI_ifNotCancelled(Messages.runnable_showErrorMessage("portal-files.upload-target-failed", error));
					}
				});

				// returned not completed - exit
				if ( !completed)
					return;

				// if cancelled, send cancel message to server
				if (isCanceled()) {
					// After a completed transfer that the user cancelled, the server is told
					// "CANCELLED" and is expected to echo it back. The assert only checks this
					// when assertions are enabled.
					try {
						call.say("CANCELLED");
						Object answer = call.listenTo();
						assert answer.equals("CANCELLED");
					} catch (OmeaIOException e) {
						executeGUI_anyway(Messages.runnable_showErrorMessage(e));
					}
					return;
				}

				// send final message and wait for response
				try {
					// CONFIRMATION asks the server to go ahead with the uploaded file. A Throwable
					// reply is shown to the user, and an echoed CONFIRMATION is logged as the
					// start of execution.
					call.say(CallParts.CONFIRMATION);

					// get result
					Object response = call.listenTo();
					if (response instanceof Throwable)
						executeGUI_anyway(Messages.runnable_showErrorMessage((Throwable)response));
					if (response.equals(CallParts.CONFIRMATION))
						CommonsLogger.getLogger("palio.application").log(Level.INFO, Language.getText("portal-files.execution-started"));
				} catch (OmeaIOException e) {
					Messages.showErrorMessage(e);
				}
			} finally {
				// Closes the call on every exit from the upload stage, including an incomplete
				// transfer and a cancel.
				client.finishCall(call);
			}
		}

		// the file is closed however the process ended
		protected void processFinished() {
			// Any error while closing the stream is ignored, since the process has already ended.
			super.processFinished();
			try {
				source.close();
			} catch (IOException e) {}
		}
	}
}
