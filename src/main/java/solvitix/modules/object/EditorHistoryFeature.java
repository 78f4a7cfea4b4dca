/*
 * Records each object the selector shows as a list of ids with a current position, and wires two
 * toolbar buttons that move that position and ask the browse handler to show the object there. A
 * selection from outside cuts off the entries after the position, appends the new one and trims
 * the oldest entries to the size limit. Moving with the buttons leads back into the listener,
 * which recognizes the current entry and leaves the list alone. The helpers isObject and title are
 * shared with the other object toolbar features.
 */
package solvitix.modules.object;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Disposables;

// Back and forward buttons over the objects selected in turn (at most "editor-history-size" of them, default 50).
public class EditorHistoryFeature implements SelectedObjectListener, Disposable {
    private final BrowseRequestHandler handler;
    private final Preferences preferences;
    /**
     * Ids in the order visited; position indexes the current one and is -1 while the list is
     * empty.
     */
    private final List<OmeaObjectId> items = new ArrayList<>();
    private final JButton back = button("editor.history.back", -1), forward = button("editor.history.forward", 1);
    private int position = -1;
    private boolean disposed;

    /**
     * Private, so only install builds one and the listener, the disposal and the buttons are
     * always wired together; update here disables both buttons because the list starts empty.
     */
    private EditorHistoryFeature(BrowseRequestHandler handler, Preferences preferences) {
        this.handler = handler;
        this.preferences = preferences;
        update();
    }

    public static void install(Session session, JToolBar toolbar, Selector objectSelector, BrowseRequestHandler handler,
            Preferences preferences, Disposables disposables) {
        EditorHistoryFeature history = new EditorHistoryFeature(handler, preferences);
        objectSelector.addObjectSelectionListener(history);
        disposables.add(history);
        toolbar.addSeparator();
        toolbar.add(history.back);
        toolbar.add(history.forward);
    }

    /**
     * The step is -1 for back and 1 for forward. update runs before browse, so the buttons already
     * match the new position when the selection event comes back. A button is enabled only when
     * its step stays inside the list.
     */
    private JButton button(String textKey, final int step) {
        JButton button = new JButton(Language.getText(textKey));
        button.setFocusable(false);
        button.addActionListener(e -> {
            position += step;
            update();
            handler.browse("object", items.get(position));
        });
        return button;
    }

    public void selectedObjectChanged(Object previous, Object next) {
        // a selection made by moving in the history is already the current position
        if (disposed || !isObject(next) || position >= 0 && next.equals(items.get(position)))
            return;
        // Drops the forward branch: with items A, B, C and position 0, selecting D leaves A, D.
        items.subList(position + 1, items.size()).clear();
        items.add((OmeaObjectId) next);
        // Keeps only the newest entries: with the default limit of 50 and 51 entries, the first
        // one is removed, and a list within the limit gives an empty range.
        items.subList(0, Math.max(0, items.size() - preferences.getInt("editor-history-size", 50))).clear();
        position = items.size() - 1;
        update();
    }

    private void update() {
        back.setEnabled(position > 0);
        forward.setEnabled(position < items.size() - 1);
    }

    public void dispose() {
        // Only stops recording selections; the buttons stay on the toolbar and can still browse.
        disposed = true;
    }

    /**
     * True only for ids of the pool "objects", so selections in other pools never enter the
     * history.
     */
    static boolean isObject(Object item) {
        return item instanceof OmeaObjectId && "objects".equals(((OmeaObjectId) item).getPool().getId());
    }

    // "code - name" of an object, or its key
    static String title(Session session, OmeaObjectId id) {
        // The key is the fallback title, kept when reading fails, the object is absent or it has
        // no code. For example, code "main" and name "Start" give "main - Start", and a missing
        // code with name "Start" gives "<key> - Start".
        String title = String.valueOf(((SimplePool.Id) id).getKey());
        try {
            OmeaObject object = session.palio().context().get(id, false);
            if (object != null) {
                Object code = object.getAttribute("code"), name = object.getAttribute("name");
                title = (code != null ? code : title) + (name != null ? " - " + name : "");
            }
        } catch (OmeaException ex) {
            // the key is the title
        }
        return title;
    }
}
