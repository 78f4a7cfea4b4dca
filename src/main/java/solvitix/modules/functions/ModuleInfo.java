package solvitix.modules.functions;

import java.util.ArrayList;
import java.util.List;

// A Palio module of the server's catalogue: a node of the function tree with its functions as children.
public class ModuleInfo
{
	private final String name;
	private final String className;
	final List<FunctionInfo> functions = new ArrayList<FunctionInfo>();

	public ModuleInfo(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDeclarationAsHTML()
	{
		return "module $<strong>" + name + "</strong> (" + className + ")";
	}

	public String toString()
	{
		return name;
	}
}
