package palio.services.users;

import java.io.Serializable;

/**
 * A user logged on to a Palio instance.
 */
public abstract class PalioUser implements Serializable {

	private final String login;
	private final String instance;

	protected PalioUser(String login, String instance) {
		this.login = login;
		this.instance = instance;
	}

	public String getLogin() {
		return login;
	}

	public String getInstance() {
		return instance;
	}
}
