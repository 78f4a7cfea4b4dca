/*
 * Adds a database id, a display name and a set of role ids to the login and instance of PalioUser;
 * getName and getRoles fall back to the login and an empty set when null was passed.
 */
package palio.services.users;

import java.util.Collections;
import java.util.Set;

/**
 * A user of the Designer with the roles given to him.
 */
public class DesignerUser extends PalioUser {

	private final Long id;
	private final String name;
	private final Set<String> roles;

	public DesignerUser(Long id, String login, String instance, String name, Set<String> roles) {
		super(login, instance);
		this.id = id;
		this.name = name;
		this.roles = roles;
	}

	public String getName() {
		return name != null ? name : getLogin();
	}

	public Set<String> getRoles() {
		return roles != null ? roles : Collections.<String>emptySet();
	}
}
