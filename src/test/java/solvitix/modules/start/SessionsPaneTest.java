/*
 * Tests the Sessions window and the favourite sessions, with the "favorites" key of the
 * "solviTix/start" user node saved before and restored after each test. The first test logs on two
 * sessions and opens the Sessions window with Alt+9. Through the row's popup menu it disconnects
 * and reopens a session, checking the icon each row shows, then stops the server and disconnects
 * the session that lost its connection. The second test adds a session to the favourites and
 * reconnects it from the favourites pane. The helpers press the key binding, right-click a row,
 * choose a popup item and read the icon a row is rendered with.
 */
package solvitix.modules.start;

import static org.junit.Assert.*;
import static solvitix.project.SessionFixture.*;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.application.session.WorkspaceManager;
import solvitix.main.MainFrame;
import solvitix.project.GuiProbe;
import solvitix.project.Session;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.stdframe.LoginDialog;
import torn.util.ResourceManager;

public class SessionsPaneTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    private final Preferences prefs = Preferences.userRoot().node("solviTix/start");
    private String saved;

    @Before
    public void save() {
        saved = prefs.get("favorites", null);
    }

    @After
    public void restore() throws Exception {
        if (saved == null)
            prefs.remove("favorites");
        else
            prefs.put("favorites", saved);
        closeAll();
    }

    // Alt+9 opens the Sessions list; a row is activated, disconnected (confirmed) and opened again; a lost
    // connection shows the 'caution' state and can still be disconnected
    @Test
    public void theSessionsWindowDisconnectsReconnectsAndShowsALostConnection() throws Exception {
        Session anna = logOn(server, "anna", "anna");
        Session piotr = logOn(server, "piotr", "piotr");
        // The Sessions action is found by the class of its action, and its icon shows the plug
        // while the session is connected.
        AbstractButton sessions = GuiProbe.first(MainFrame.getFrame(piotr), AbstractButton.class, b -> b.getAction() instanceof SessionsPane.SessionAction);
        assertSame(ResourceManager.getIcon("small/plug.gif"), sessions.getAction().getValue(Action.SMALL_ICON));
        JList list = sessionList(sessions);
        // Sessions are listed in logon order.
        assertEquals(Arrays.asList(anna, piotr), Arrays.asList(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));

        popup(list, 0);
        // Right-clicking a row makes its session the active context.
        assertSame(anna, WorkspaceManager.getActiveContext());
        menu(Language.getText("sessions.disconnect"));
        GuiProbe.answer(GuiProbe.optionPane(), JOptionPane.YES_OPTION);
        waitFor(() -> !anna.isConnected());
        assertSame(ResourceManager.getIcon("small/unplug.gif"), icon(list, 0));

        popup(list, 0);
        menu(Language.getText("sessions.open"));
        LoginDialog dialog = (LoginDialog) waitFor(() -> find(LoginDialog.class));
        // The login dialog comes up already filled, so pressing OK reconnects the session.
        SwingUtilities.invokeAndWait(() -> click(dialog, "OK"));
        waitFor(() -> anna.isConnected() && MainFrame.getFrame(anna) != null);
        assertSame(ResourceManager.getIcon("small/plug.gif"), icon(list, 0));

        server.stop();
        // Once the server stops, the row's icon changes to the caution icon, and the loop polls
        // until it does.
        waitFor(() -> ResourceManager.getIcon("small/caution.gif") == icon(list, 0));
        popup(list, 0);
        menu(Language.getText("sessions.disconnect"));
        String question = Language.getText("sessions.disconnect-confirm", anna.getName());
        // Searches every showing window for the option pane that asks this exact question with the
        // session's name.
        GuiProbe.answer((JOptionPane) waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .map(w -> GuiProbe.first(w, JOptionPane.class, p -> question.equals(p.getMessage()))).filter(p -> p != null).findFirst().orElse(null)),
                JOptionPane.YES_OPTION);
        waitFor(() -> !anna.isConnected());
    }

    // the session's "Add to favorites", then Connect on the Favourites tab asks for the password only
    @Test
    public void aFavouriteSessionConnectsAgain() throws Exception {
        Session anna = logOn(server, "anna", "anna");
        JList list = sessionList(GuiProbe.first(MainFrame.getFrame(anna), AbstractButton.class, b -> b.getAction() instanceof SessionsPane.SessionAction));
        popup(list, 0);
        menu(Language.getText("sessions.add-to-favorites"));
        // Favourites are stored one per line as login|host|port|instance.
        waitFor(() -> Arrays.asList(prefs.get("favorites", "").split("\n")).contains("anna|localhost|" + server.port() + "|demo"));
        // Every session is closed, so the favourites pane connects again from scratch.
        closeAll();

        SwingUtilities.invokeAndWait(() -> {
            Container pane = (Container) FavoriteSessionsPane.getPane();
            JList favorites = GuiProbe.first(pane, JList.class, l -> true);
            // The last favourite is selected, where the entry just added is expected.
            favorites.setSelectedIndex(favorites.getModel().getSize() - 1);
            // The click is queued because it opens a modal login dialog, which would block this
            // invokeAndWait.
            SwingUtilities.invokeLater(GuiProbe.first(pane, AbstractButton.class,
                    b -> Language.getText("sessions.servers.connect-instance").equals(b.getAction().getValue(Action.NAME)))::doClick);
        });
        LoginDialog dialog = (LoginDialog) waitFor(() -> find(LoginDialog.class));
        assertEquals("anna", dialog.getLogin());
        // The favourite fills in the login but leaves the password empty.
        assertEquals("", dialog.getPassword());
        SwingUtilities.invokeAndWait(() -> {
            dialog.setPassword("anna");
            click(dialog, "OK");
        });
        waitFor(() -> WorkspaceManager.getActiveContext() != null && anna.getName().equals(WorkspaceManager.getActiveContext().getName()));
    }

    // presses Alt+9 in the action's window and returns the list of the Sessions window
    private static JList sessionList(AbstractButton action) throws Exception {
        // The Alt+9 press is handed to the key bindings as if typed in the component that holds
        // the action.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(action, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_9, '9')));
        // Waits for a showing frame titled as the Sessions window and returns the first list in
        // it.
        return (JList) waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JFrame
                && Language.getText("sessions.frame-title").equals(((JFrame) w).getTitle())).findFirst().map(w -> GuiProbe.first(w, JList.class, l -> true)).orElse(null));
    }

    // a right click on the row
    private static void popup(JList list, int row) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = list.getCellBounds(row, row);
            // A right-button press with popupTrigger set, two pixels inside the row's cell, opens
            // the row's popup menu.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                    cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
        });
    }

    // chooses the item of the popup menu that is showing (its action may show a modal dialog)
    private static void menu(String text) throws Exception {
        JMenuItem item = (JMenuItem) waitFor(() -> Arrays.stream(Window.getWindows())
                .map(w -> GuiProbe.first(w, JMenuItem.class, i -> i.isShowing() && text.equals(i.getText()))).filter(i -> i != null).findFirst().orElse(null));
        // The click is queued so that this method returns while a dialog it opens is still up for
        // the caller to answer.
        SwingUtilities.invokeLater(item::doClick);
    }

    private static Object icon(JList list, int row) {
        // Renders the row unselected and without focus through the list's own renderer, and
        // returns the icon of the label.
        return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(row), row, false, false)).getIcon();
    }
}
