package palio.services.modules;

import java.io.Serializable;

/**
 * A Palio module of the server: its name and the Java class that implements it.
 */
public class PalioModuleEntry implements Serializable {

	private final String name;
	private final String className;

	public PalioModuleEntry(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}
}
