/*
 * Each method captures the listener together with its source, such as the edit context, component
 * or preference node, and returns a lambda whose dispose removes exactly that listener.
 */
package solvitix.util;

import javax.swing.JComponent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;

import torn.editor.context.EditContext;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposable;

// Disposables that remove a listener again.
public class Disposal {

    public static Disposable modificationStateListenerDisposal(final EditContext context, final ChangeListener listener) {
        return () -> context.removeModificationStateListener(listener);
    }

    public static Disposable contextListenerDisposal(final WorkspaceListener listener) {
        // Workspace listeners are removed through WorkspaceManager's static method, so no source
        // object is captured.
        return () -> WorkspaceManager.removeWorkspaceListener(listener);
    }

    public static Disposable ancestorListenerDisposal(final JComponent component, final AncestorListener listener) {
        return () -> component.removeAncestorListener(listener);
    }

    public static Disposable preferenceChangeListenerDisposal(final Preferences node, final String key, final PreferenceChangeListener listener) {
        // The key must be the one the listener was added under.
        return () -> node.removePreferenceChangeListener(key, listener);
    }
}
