/*
 * Adds a button whose popup lists, at each click, those modified items of the edit context that
 * are objects, titled by code and name. The button is enabled only while the context reports any
 * modification. The listener is registered with the context and its removal is added to the
 * disposables, so the button stops tracking once those are disposed.
 */
package solvitix.modules.object;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Disposal;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;
import torn.prefs.Preferences;
import torn.util.Disposables;

// A toolbar button listing the objects with unsaved changes; choosing one shows it.
public class ModifiedObjectsFastAccess {

    public static void install(final Session session, JToolBar toolbar, final ObjectEditContext editContext,
            final BrowseRequestHandler handler, Preferences preferences, Disposables disposables) {
        final JButton button = new JButton(Language.getText("objects.modified"));
        button.setFocusable(false);
        button.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (Object id : editContext.getModifiedItems())
                if (EditorHistoryFeature.isObject(id))
                    menu.add(EditorHistoryFeature.title(session, (OmeaObjectId) id)).addActionListener(a -> handler.browse("object", id));
            menu.show(button, 0, button.getHeight());
        });
        ChangeListener updater = e -> button.setEnabled(editContext.isAnyItemModified());
        // Sets the enabled state once now, so the button is right before the first modification
        // event arrives.
        updater.stateChanged(null);
        editContext.addModificationStateListener(updater);
        disposables.add(Disposal.modificationStateListenerDisposal(editContext, updater));
        toolbar.add(button);
    }
}
