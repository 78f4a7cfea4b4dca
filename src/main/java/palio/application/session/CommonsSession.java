/*
 * Base for a server session that passes four events (opened, closed, connection established,
 * connection lost) to its listeners, always on the event dispatch thread. Subclasses call the
 * protected fire methods from any thread, and fire() reposts itself to that thread when needed.
 */
package palio.application.session;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session with a server: its source and the listeners told of its state, on the event dispatch thread.
 */
public abstract class CommonsSession {

	protected SessionSource source;

	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
	 * without breaking the loop.
	 */
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();

	public CommonsSession(SessionSource source) {
		this.source = source;
	}

	public SessionSource getSource() {
		return source;
	}

	public String getName() {
		return source.getName();
	}

	public void addSessionListener(SessionListener listener) {
		listeners.add(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		listeners.remove(listener);
	}

	protected void fireSessionOpened() {
		fire(0, null);
	}

	protected void fireSessionClosed() {
		fire(1, null);
	}

	protected void fireConnectionEstablished() {
		fire(2, null);
	}

	protected void fireConnectionLost(Exception cause) {
		fire(3, cause);
	}

	private void fire(final int event, final Exception cause) {
		// Off the dispatch thread the same call is queued with invokeLater and this call returns
		// at once.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					fire(event, cause);
				}
			});
			return;
		}
		for (SessionListener listener : listeners) {
			switch (event) {
			case 0: listener.sessionStarted(this); break;
			case 1: listener.sessionFinished(this); break;
			case 2: listener.connectionEstablished(this); break;
			// Codes: 0 opened, 1 closed, 2 established, and anything else lost, the only event
			// that carries a cause.
			default: listener.connectionLost(this, cause);
			}
		}
	}
}
