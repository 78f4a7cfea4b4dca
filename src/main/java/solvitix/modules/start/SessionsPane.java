/*
 * Keeps one shared, sorted list of the workspace's sessions, and two reusable frames: one that
 * shows the list and one for opening a new connection. The first getSessionsAction call runs
 * initialize, which builds the set model, the list, the selector and one handler. That handler
 * copies workspace add and remove events into the set, repaints a row when its session changes
 * state, and makes a selected row the active context. SessionAction opens the sessions frame when
 * the list has entries, or the new-connection frame when it is empty. All state is static, so
 * showConnectionsDialog needs getSessionsAction to have run first, because it uses sessionList and
 * sessionSelector.
 */
package solvitix.modules.start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import solvitix.Application;
import solvitix.project.Session;
import solvitix.project.UserManager;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.session.CommonsSession;
import palio.application.session.SessionListener;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.ErrorTranslator;
import palio.application.util.Utils;

import torn.debug.BugReport;
import torn.dynamic.MethodInvocation2;
import torn.dynamic.StaticInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.ChoiceFunction;
import torn.omea.gui.functions.FixedFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;
import torn.util.Property;
import torn.util.ResourceManager;

public class SessionsPane {
	//
	//  Dynamic list
	//
	private static StaticSetModel<CommonsSession> sessions; // set of sessions in the workspace

	/**
	 * Swing view of the sessions set, sorted by the title slot; initialize creates it once and the
	 * sessions frame shows it.
	 */
	private static JList sessionList;
	/**
	 * Connects list selection to session objects; the popup menu and its actions read their target
	 * from this selector's selected item.
	 */
	private static ListSelector sessionSelector;
	/**
	 * Calling objectChanged here with a session makes the list redraw that session's row, so its
	 * icon, flag and hint are computed again.
	 */
	private static ObjectChangesSupport changes;

	/**
	 * Action for a toolbar or menu entry, bound to Alt+9, whose small icon follows the connection
	 * state of the one session given through setSession.
	 */
	public static class SessionAction extends ExtendedAction implements SessionListener {
		private Session session = null;

		public SessionAction() {
			super(
				new Property("Name", Language.getText("sessions.title")),
				new Property("ShortDescription", Language.getText("sessions.description")),
				new Property("SmallIcon", ResourceManager.getIcon("small/unplug.gif")),
				new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.ALT_DOWN_MASK))
				);
		}

		/**
		 * The event source must be a Component; the frame opens at a point taken from that
		 * component's location, moved down by its height.
		 */
		public void actionPerformed(ActionEvent e) {
			// With no sessions there is nothing to pick, so the action goes straight to the
			// new-connection frame.
			if (SessionsPane.sessionList.getModel().getSize() != 0) {
				Component owner = (Component) e.getSource();
				Point location = owner.getLocation();
				SwingUtilities.convertPointToScreen(location, owner);
				SessionsPane.showConnectionsDialog(location.x, location.y + owner.getHeight());
			} else
				SessionsPane.showNewConnectionDialog();
		}

		/**
		 * Each of the four listener callbacks ends here, and the icon is always worked out again
		 * from the session's current state.
		 */
		private void updateSessionsActionIcon() {
			putProperty(new Property("SmallIcon", SessionsPane.getIconForSession(session)));
		}

		public void sessionStarted(CommonsSession project) {
			updateSessionsActionIcon();
		}

		public void sessionFinished(CommonsSession project) {
			updateSessionsActionIcon();
		}

		public void connectionEstablished(CommonsSession project) {
			updateSessionsActionIcon();
		}

		public void connectionLost(CommonsSession project, Exception cause) {
			updateSessionsActionIcon();
		}

		/**
		 * The assertion allows only one assignment; a null session adds no listener and leaves the
		 * unplug icon showing.
		 */
		public void setSession(Session session) {
			assert this.session == null;
			this.session = session;
			if (session != null)
				session.addSessionListener(this);
			updateSessionsActionIcon();
		}
	}

	/**
	 * Only the first call builds the shared list; each call returns a new action, but every action
	 * opens the same static frames.
	 */
	public static SessionAction getSessionsAction() {
		if (sessions == null) initialize();

		return new SessionAction();
	}

	/**
	 * The checks run in order, so being disconnected wins over an error. Null gives unplug,
	 * disconnected gives unplug, connected with an error gives caution, and connected with no
	 * error gives plug.
	 */
	private static Icon getIconForSession(Session session) {
		if (session == null)
			return ResourceManager.getIcon("small/unplug.gif");
		else if (!session.isConnected())
			return ResourceManager.getIcon("small/unplug.gif");
		else if (session.getConnectionError() != null)
			return ResourceManager.getIcon("small/caution.gif");
		else
			return ResourceManager.getIcon("small/plug.gif");
	}

	/**
	 * changes is assigned inline so it exists before createList takes it. The renderer and the
	 * sort order both read slots from sessionContent, which is already set during class
	 * initialization.
	 */
	private static void initialize() {
		ListCellRenderer renderer = SwingModels.createListRenderer(new ObjectContentModel[]{sessionContent});

		sessions = new StaticSetModel<CommonsSession>(Spaces.javaClass(CommonsSession.class));
		ObjectListModel<CommonsSession> list =
			new SetBasedListModel<CommonsSession>(sessions, sessionContent.extractSlot("title"), Comparators.default_ascending);
		sessionList = new CommonList(SwingModels.createList(list, changes = new ObjectChangesSupport(Spaces.anything)));
		sessionList.setCellRenderer(renderer);
		sessionSelector = new ListSelector(sessionList, sessionList, list, sessions);

		// One object acts as the mouse, selection, workspace and per-session listener, so every
		// update reaches the same sessions set and changes support.
		class ActionHandler extends MouseAdapter implements SelectedObjectListener, WorkspaceListener, SessionListener {
			/**
			 * The frame is pinned on top while the context switches, so it does not fall behind
			 * other windows during activation.
			 */
			public void selectedObjectChanged(Object previous, Object next) {
				// keep the sessions dialog above other windows while the context switches
				if (connectionsDialog != null)
					connectionsDialog.setAlwaysOnTop(true);

				// activate new context by selection
				WorkspaceManager.setActiveContext((CommonsSession) next);

				// Moving the frame to the front and then unpinning it leaves it on top now without
				// keeping it above other windows later.
				if (connectionsDialog != null) {
					connectionsDialog.toFront();
					connectionsDialog.setAlwaysOnTop(false);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A left double-click hides the frame; by then the selection listener has already
				// made the chosen session active.
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					connectionsDialog.setAlwaysOnTop(false);
					connectionsDialog.setVisible(false);
				}
			}

			/**
			 * Subscribing to the new session lets its state changes redraw its row; sessionRemoved
			 * undoes both steps.
			 */
			public void sessionAdded(CommonsSession context) {
				sessions.addObject(context);
				context.addSessionListener(this);
			}

			public void sessionRemoved(CommonsSession context) {
				sessions.removeObject(context);
				context.removeSessionListener(this);
			}

			/**
			 * Both the old and the new active rows are redrawn so the active marker moves. The
			 * selection is then synced so that activation from elsewhere shows in the list.
			 */
			public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
				// update markers
				if (oldContext != null)
					changes.objectChanged(oldContext);
				if (newContext != null)
					changes.objectChanged(newContext);

				// ensure new active context is selected
				sessionSelector.setSelectedItem(newContext);
			}

			/**
			 * The four session-state callbacks only redraw the row of the affected session.
			 */
			public void sessionStarted(CommonsSession project) {
				changes.objectChanged(project);
			}

			public void sessionFinished(CommonsSession project) {
				changes.objectChanged(project);
			}

			public void connectionEstablished(CommonsSession project) {
				changes.objectChanged(project);
			}

			public void connectionLost(CommonsSession project, Exception cause) {
				changes.objectChanged(project);
			}
		}

		ActionHandler handler = new ActionHandler();
		sessionList.addMouseListener(handler);
		sessionSelector.addObjectSelectionListener(handler);
		WorkspaceManager.addWorkspaceListener(handler);
	}

	//
	//  Content model
	//
	private static final DefaultContentModel<Session> sessionContent = sessionContent();

	/**
	 * Builds the named slots the renderer reads: title, from getName, which also sets the sort
	 * order; icon; flag; and hint.
	 */
	private static DefaultContentModel<Session> sessionContent() {
		DefaultContentModel<Session> content = new DefaultContentModel<Session>(Spaces.javaClass(Session.class));
		content.add("title", new BeanFunction(Session.class, "getName"));
		content.add("icon", new StaticFunction<Session, Icon>(
			Spaces.javaClass(Session.class), Spaces.javaClass(Icon.class)) {
			public Icon getResult(Session object) {
				return getIconForSession(object);
			}
		});
		// Shows the key icon when isAdminUser is true and a null icon otherwise.
		content.add("flag",
			new ChoiceFunction(
				new BeanFunction(Session.class, "isAdminUser"),
				new FixedFunction(ResourceManager.getIcon("cool/key.gif")),
				new FixedFunction(null, Spaces.javaClass(Icon.class))
			));
		content.add("hint", new StaticFunction<Session, String>(
			Spaces.javaClass(Session.class), Spaces.javaClass(String.class)) {
			public String getResult(Session object) {
				// The hint is null when there is no connection error; otherwise it is the
				// translated message of the error's source cause.
				Exception error = object.getConnectionError();
				if (error == null)
					return null;
				else
					return ErrorTranslator.getErrorMessage(BugReport.getSourceCause(error));
			}
		});
		return content;
	}

	//
	//  Popup menu
	//
	private static void setupPopupMenu(ListSelector selector) {
		// The menu is built for whichever object the popup is requested on.
		selector.setPopupHandler(new SelectorPopupHandler() {
			public JPopupMenu createMenuForObject(Object object) {
				return getMenuForObject(object);
			}
		});
	}

	/**
	 * Objects that are not sessions get no menu; otherwise the session's connected state picks one
	 * of the two cached menus.
	 */
	private static JPopupMenu getMenuForObject(Object object) {
		if (object instanceof CommonsSession) {
			Session session = (Session) object;
			return session.isConnected() ? connectedMenu() : disconnectedMenu();
		} else
			return null;
	}

	/**
	 * Built once and shared by all sessions; its actions act on the selector's current selection,
	 * not on a captured object.
	 */
	private static JPopupMenu connectedMenu = null;

	private static JPopupMenu connectedMenu() {
		if (connectedMenu == null) {
			connectedMenu = new JPopupMenu();

			Action disconnectAction = new ExtendedAction(
				Language.getText("sessions.disconnect"),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/unplug.gif")),
				new Property("SmallIcon", ResourceManager.getIcon("small/unplug.gif"))
				) {
					// The selection is read at click time, and Application handles the
					// confirmation before closing.
					public void actionPerformed(ActionEvent e) {
						Object selection = sessionSelector.getSelectedItem();
						if (selection != null)
							Application.closeSessionWithConfirm(sessionList, (Session) selection);
					}
				};
			// Keeps disconnect disabled while nothing is selected.
			ActionBuilder.enableWhenItemSelected(sessionSelector, disconnectAction);
			connectedMenu.add(GUIUtils.createMenuItem(disconnectAction));
			connectedMenu.addSeparator();
			// Each entry is tied to sessionSelector and calls the named static method on
			// UserManager or FavoriteSessionsPane.
			connectedMenu.add(GUIUtils.createMenuItem(
				ActionBuilder.action_generic(
					Language.getText("sessions.change-password"), "cool/key.gif",
					sessionSelector,
					new StaticInvocation(UserManager.class, "changePassword")
					)
				));
			connectedMenu.add(GUIUtils.createMenuItem(
				ActionBuilder.action_generic(
					Language.getText("sessions.your-account.action-title"), "cool/roles.gif",
					sessionSelector,
					new StaticInvocation(UserManager.class, "yourAccount")
					)
				));
			connectedMenu.addSeparator();
			connectedMenu.add(GUIUtils.createMenuItem(
				ActionBuilder.action_generic(
					Language.getText("sessions.add-to-favorites"), "small/favorite-add.gif",
					sessionSelector,
					new StaticInvocation(FavoriteSessionsPane.class, "addToFavorites")
					)
				));
		}
		return connectedMenu;
	}

	private static JPopupMenu disconnectedMenu = null;

	/**
	 * The only action for a disconnected session is to start logon, called as the startLogon
	 * method of Session.
	 */
	private static JPopupMenu disconnectedMenu() {
		if (disconnectedMenu == null) {
			disconnectedMenu = new JPopupMenu();
			disconnectedMenu.add(GUIUtils.createMenuItem(
				ActionBuilder.action_generic(
					Language.getText("sessions.open"), "small/plug.gif",
					sessionSelector,
					new MethodInvocation2(Session.class, "startLogon")
					)
				));
		}
		return disconnectedMenu;
	}

	//
	//  Sessions popup
	//
	private static JFrame connectionsDialog = null;

	/**
	 * The first call builds the frame, installs the popup menu, and places it at (x, y) moved to
	 * fit the screen. Later calls ignore x and y and only make the existing frame visible.
	 */
	public static void showConnectionsDialog(int x, int y) {
		if (connectionsDialog == null) {
			connectionsDialog = new JFrame(Language.getText("sessions.frame-title"));

			setupPopupMenu(sessionSelector);

			JButton newConnection = new JButton(action_newConnection);
			JButton closeButton = new JButton(CommonsLanguage.getText("generics.close"));

			JPanel gridButtons = new JPanel(new GridLayout(1, 2, 6, 0));
			gridButtons.add(newConnection);
			gridButtons.add(closeButton);

			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(gridButtons, BorderLayout.EAST);
			buttonsPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

			JPanel pane = new JPanel(new BorderLayout());
			pane.add(new JScrollPane(sessionList), BorderLayout.CENTER);
			pane.add(buttonsPanel, BorderLayout.SOUTH);
			pane.setBorder(Borders.empty6Pixels);
			connectionsDialog.getContentPane().add(pane);

			connectionsDialog.pack();
			connectionsDialog.setLocation(x, y);
			GUIUtils.adjustOnScreen(connectionsDialog);
			connectionsDialog.validate();

			// The close button calls hide on the frame by name, so the frame and its list stay
			// built for reuse.
			closeButton.addActionListener(new GenericActionListener(connectionsDialog, "hide"));
		}

		// Runs on every call, both when the frame is first built and when it is reused.
		Utils.ensureVisibility(connectionsDialog);
	}

	//
	//  New connection dialog
	//
	private static Action action_newConnection = new GenericAction(
		new Property("Name", Language.getText("sessions.new-session.action-title")),
		new StaticInvocation(SessionsPane.class, "showNewConnectionDialog")
	);

	/**
	 * Built once by showNewConnectionDialog and then kept; later calls only show it again.
	 */
	private static JFrame newConnectionDialog = null;

	/**
	 * Two tabs offer favorite sessions and server instances; both panes come from their own
	 * classes.
	 */
	public static void showNewConnectionDialog() {
		if (newConnectionDialog == null) {
			newConnectionDialog = new JFrame(Language.getText("sessions.new-session.frame-title"));

			JTabbedPane tabs = new JTabbedPane();
			tabs.add(Language.getText("sessions.favorites.tab-title"), FavoriteSessionsPane.getPane());
			tabs.add(Language.getText("sessions.servers.tab-title"), ServerInstancesPane.getPane());

			JButton cancelButton = new JButton(CommonsLanguage.getText("generics.cancel"));

			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(cancelButton, BorderLayout.EAST);
			buttonsPanel.setBorder(new EmptyBorder(6, 0, 0, 0));

			JPanel pane = new JPanel(new BorderLayout());
			pane.add(tabs, BorderLayout.CENTER);
			pane.add(buttonsPanel, BorderLayout.SOUTH);
			pane.setBorder(Borders.empty6Pixels);
			newConnectionDialog.getContentPane().add(pane);

			// Connects the frame to the global configuration under this key.
			Home.getGlobalConfiguration().connect(newConnectionDialog, "application.new-connection.frame");

			// hides the dialog once a session is added or cancel is pressed
			class Handler implements WorkspaceListener, ActionListener
			{
				/**
				 * Hides the frame after any session is added to the workspace, not only one added
				 * through this frame.
				 */
				public void sessionAdded(CommonsSession context) {
					newConnectionDialog.setVisible(false);
				}

				public void sessionRemoved(CommonsSession context) {
				}

				public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
				}

				public void actionPerformed(ActionEvent e) {
					newConnectionDialog.setVisible(false);
				}
			}
			// One handler serves both the workspace listener and the cancel button, so both paths
			// hide the frame in the same way.
			Handler handler = new Handler();
			WorkspaceManager.addWorkspaceListener(handler);
			cancelButton.addActionListener(handler);
		}

		Utils.ensureVisibility(newConnectionDialog);
	}
}
