package palio.application.session;

/**
 * Hears a session open, close, lose and regain its connection.
 */
public interface SessionListener {

	void sessionStarted(CommonsSession session);

	void sessionFinished(CommonsSession session);

	void connectionEstablished(CommonsSession session);

	/**
	 * cause is the exception given with the lost connection.
	 */
	void connectionLost(CommonsSession session, Exception cause);
}
