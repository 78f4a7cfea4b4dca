package palio.services.users;

/**
 * System ids of the roles a designer user can be given.
 */
public class DesignerRoles {

	public static final String DESIGNER = "DESIGNER";
	public static final String DEVELOPER = "DEVELOPER";
	public static final String VERSIONER = "VERSIONER";
	public static final String ADMINISTRATOR = "ADMINISTRATOR";

	public static final String[] ALL = { DESIGNER, DEVELOPER, VERSIONER, ADMINISTRATOR };
}
