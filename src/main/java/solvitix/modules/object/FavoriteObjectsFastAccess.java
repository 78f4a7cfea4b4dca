/*
 * Builds a favourites button whose popup is rebuilt on every click from the preference string. The
 * first item adds or removes the selected object, and the rest browse to each stored object. Keys
 * are split from and joined back into the comma-separated value, so the preference is the only
 * state and each session name has its own list.
 */
package solvitix.modules.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.Disposables;

// A toolbar button listing the favourite objects (kept per session name in the preference "favorite-objects.<name>"
// as comma-separated keys) and adding or removing the selected object.
public class FavoriteObjectsFastAccess {

    public static void install(final Session session, JToolBar toolbar, final Selector objectSelector,
            final BrowseRequestHandler handler, final Preferences preferences, Disposables disposables) {
        final String key = "favorite-objects." + session.getName();
        final JButton button = new JButton(Language.getText("objects.favorites"));
        button.setFocusable(false);
        button.addActionListener(e -> {
            // Splitting an empty value gives one empty string, which is removed so that an empty
            // preference means an empty list.
            final List<String> keys = new ArrayList<>(Arrays.asList(preferences.getString(key, "").split(",")));
            keys.remove("");
            Object selected = objectSelector.getSelectedItem();
            // Null when the selection is not an object, which disables the add/remove item.
            final String selectedKey = EditorHistoryFeature.isObject(selected) ? String.valueOf(((SimplePool.Id) selected).getKey()) : null;
            JPopupMenu menu = new JPopupMenu();
            JMenuItem change = menu.add(Language.getText(keys.contains(selectedKey) ? "objects.favorites.remove" : "objects.favorites.add"));
            change.setEnabled(selectedKey != null);
            change.addActionListener(a -> {
                // Toggles membership: a present key is removed, otherwise it is appended at the
                // end. The list then replaces the whole preference value.
                if (!keys.remove(selectedKey))
                    keys.add(selectedKey);
                preferences.putString(key, String.join(",", keys));
            });
            if (!keys.isEmpty())
                menu.addSeparator();
            for (String k : keys) {
                // Each stored key is parsed as a long, and the shown title falls back to the key
                // when the object can't be read.
                final OmeaObjectId id = PalioMetaData.objects().getObjectId(Long.valueOf(k));
                menu.add(EditorHistoryFeature.title(session, id)).addActionListener(a -> handler.browse("object", id));
            }
            menu.show(button, 0, button.getHeight());
        });
        toolbar.add(button);
    }
}
