/*
 * String constants naming the requests of the palio.commons service; the class itself never uses
 * them.
 */
package palio.services;

/**
 * Requests of the "palio.commons" service.
 */
public class ServiceCenter {

	public static final String COMMONS_VERSION = "palio.commons.version";
	public static final String COMMONS_INSTANCES = "palio.commons.instances";
	public static final String COMMONS_PASSWD = "palio.commons.passwd";
}
