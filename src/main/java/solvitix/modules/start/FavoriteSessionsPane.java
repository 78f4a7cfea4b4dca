/*
 * Reads the saved favourites once, when the class loads, into one static list model. Both the pane
 * and addToFavorites use that model, so a favourite added later shows up in a pane already built.
 * The pane is built on the first getPane call and reused after that. Each add or delete rewrites
 * the whole stored value.
 */
package solvitix.modules.start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import solvitix.Application;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionSource;

import torn.gui.ExtendedAction;
import torn.util.Property;
import torn.util.ResourceManager;

// The "Favourites" tab: sessions to connect to again (login, host, port, instance), kept in java.util.prefs
// "solviTix/start" key "favorites", one "login|host|port|instance" per line.
public class FavoriteSessionsPane {
    private static final Preferences prefs = Preferences.userRoot().node("solviTix/start");
    private static final DefaultListModel<SessionSource> favorites = new DefaultListModel<SessionSource>();
    private static Component pane;

    static {
        // With nothing stored, the default value gives a single one-field line, which the length
        // check below skips; a stored trailing newline adds no empty line, because split drops
        // trailing empty strings.
        for (String line : prefs.get("favorites", "").split("\n")) {
            // A limit of -1 keeps trailing empty fields, so "admin|host|8080|" still gives four
            // fields, with an empty instance. Lines with any other field count are dropped, and
            // the port field must parse as an integer.
            String[] fields = line.split("\\|", -1);
            if (fields.length == 4)
                favorites.addElement(new DefaultSessionSource(fields[0], null, fields[1], Integer.parseInt(fields[2]), fields[3]));
        }
    }

    /**
     * Built only on the first call; every later call returns the same panel.
     */
    public static Component getPane() {
        if (pane == null) {
            final JList<SessionSource> list = new JList<SessionSource>(favorites);
            list.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                    // Each row shows the source's getName() instead of its toString().
                    return super.getListCellRendererComponent(l, ((SessionSource) value).getName(), index, selected, focus);
                }
            });
            Action connect = new ExtendedAction(Language.getText("sessions.servers.connect-instance"),
                    new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/plug.gif"))) {
                public void actionPerformed(ActionEvent e) {
                    // With nothing selected, the action does nothing.
                    if (list.getSelectedValue() != null)
                        Application.openSession(list.getSelectedValue());
                }
            };
            Action delete = new ExtendedAction(Language.getText("sessions.favorites.delete"),
                    new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/minus.gif"))) {
                public void actionPerformed(ActionEvent e) {
                    if (list.getSelectedValue() != null) {
                        favorites.removeElement(list.getSelectedValue());
                        // Persisted right away, so the removal survives a restart.
                        store();
                    }
                }
            };
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2)
                        connect.actionPerformed(null);
                }
            });
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(Swing.toolBar(false, connect, delete), BorderLayout.NORTH);
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
            pane = panel;
        }
        return pane;
    }

    public static void addToFavorites(Session session) {
        SessionSource source = session.getSource();
        // Keeps only the default login, host, port and instance; the password argument is null.
        SessionSource favorite = new DefaultSessionSource(source.getDefaultLogin(), null, source.getHost(), source.getPort(), source.getInstance());
        // Favourites compare by getName(), so a source with the same name as an existing one is
        // neither added nor stored again.
        for (int i = 0; i < favorites.size(); i++)
            if (favorites.get(i).getName().equals(favorite.getName()))
                return;
        favorites.addElement(favorite);
        store();
    }

    private static void store() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < favorites.size(); i++) {
            SessionSource favorite = favorites.get(i);
            // Writes the same four fields in the order the static block reads them back. The round
            // trip holds only while no field contains '|' or a line break.
            text.append(favorite.getDefaultLogin()).append('|').append(favorite.getHost()).append('|').append(favorite.getPort())
                .append('|').append(favorite.getInstance()).append('\n');
        }
        // Replaces the whole stored value, so the preferences always match the model.
        prefs.put("favorites", text.toString());
    }
}
