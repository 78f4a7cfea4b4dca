package palio.application.session;

/**
 * Where a session connects to and with which default credentials.
 */
public interface SessionSource {

	/**
	 * A display name. DefaultSessionSource builds it from login, instance, host and port.
	 */
	String getName();

	String getHost();

	int getPort();

	String getInstance();

	String getDefaultLogin();

	String getDefaultPassword();
}
