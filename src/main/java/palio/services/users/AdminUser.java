package palio.services.users;

/**
 * The administrator of a Palio instance.
 */
public class AdminUser extends PalioUser {

	public AdminUser(String login, String instance) {
		super(login, instance);
	}
}
