package palio.application.session;

/**
 * Hears sessions enter and leave the workspace, and the active one change.
 */
public interface WorkspaceListener {

	void sessionAdded(CommonsSession session);

	void sessionRemoved(CommonsSession session);

	void activeSessionChanged(CommonsSession oldSession, CommonsSession newSession);
}
