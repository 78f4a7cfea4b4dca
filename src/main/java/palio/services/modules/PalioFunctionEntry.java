package palio.services.modules;

import java.io.Serializable;

/**
 * A function of a Palio module: its Java name, result type and argument types (Class.getName() forms).
 */
public class PalioFunctionEntry implements Serializable {

	private final String name;
	private final String resultType;
	private final String[] argumentTypes;

	public PalioFunctionEntry(String name, String resultType, String[] argumentTypes) {
		this.name = name;
		this.resultType = resultType;
		this.argumentTypes = argumentTypes;
	}

	public String getName() {
		return name;
	}

	public String getResultType() {
		return resultType;
	}

	public String[] getArgumentTypes() {
		return argumentTypes;
	}
}
