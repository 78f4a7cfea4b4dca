/*
 * Keeps, in static state, the workspace's sessions without duplicates and the active session, and
 * tells listeners of additions, removals and changes of the active session. Removing the active
 * session clears it first, so listeners hear activeSessionChanged(session, null) before
 * sessionRemoved.
 */
package palio.application.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sessions of the workspace and the active one. Used on the event dispatch thread.
 */
public class WorkspaceManager {

	private static final List<CommonsSession> sessions = new ArrayList<CommonsSession>();
	private static final List<WorkspaceListener> listeners = new CopyOnWriteArrayList<WorkspaceListener>();
	private static CommonsSession active;

	public static void addSession(CommonsSession session) {
		if (sessions.contains(session))
			return;
		sessions.add(session);
		for (WorkspaceListener listener : listeners)
			listener.sessionAdded(session);
	}

	public static void removeSession(CommonsSession session) {
		// remove returns false for a session not in the list, and then nothing is fired.
		if (!sessions.remove(session))
			return;
		if (active == session)
			setActiveContext(null);
		for (WorkspaceListener listener : listeners)
			listener.sessionRemoved(session);
	}

	public static List<CommonsSession> getSessions() {
		// A copy, so callers cannot change the workspace's list and later changes don't disturb
		// their iteration.
		return new ArrayList<CommonsSession>(sessions);
	}

	public static CommonsSession getActiveContext() {
		return active;
	}

	public static void setActiveContext(CommonsSession session) {
		if (session == active)
			return;
		CommonsSession old = active;
		active = session;
		for (WorkspaceListener listener : listeners)
			listener.activeSessionChanged(old, session);
	}

	// a new listener hears of the sessions already in the workspace
	public static void addWorkspaceListener(WorkspaceListener listener) {
		listeners.add(listener);
		// Replays over a copy, so the listener may add or remove sessions while hearing of them.
		for (CommonsSession session : getSessions())
			listener.sessionAdded(session);
	}

	public static void removeWorkspaceListener(WorkspaceListener listener) {
		listeners.remove(listener);
	}
}
