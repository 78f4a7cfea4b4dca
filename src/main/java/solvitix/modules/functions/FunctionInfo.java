/*
 * Describes one callable function (its module, name, result type and argument type names) and
 * renders it as text in four forms: an HTML declaration, a tooltip, text to insert with every
 * argument type wrapped in parentheses, and a bare signature. All four go through one formatter,
 * which swaps known fully qualified class names for short type names. Instances sort by function
 * name alone.
 */
package solvitix.modules.functions;

import java.util.Arrays;
import java.util.List;

public class FunctionInfo implements Comparable
{
	private final ModuleInfo module;
	private final String name;
	private final String resultType;
	private final String[] argumentTypes;

	public FunctionInfo(ModuleInfo module, String name, String resultType, String[] argumentTypes)
	{
		this.module = module;
		this.name = name;
		this.resultType = resultType;
		this.argumentTypes = argumentTypes;
	}

	/**
	 * Despite the name, this returns the argument type names, as a fixed-size list backed by the
	 * stored array.
	 */
	public List<String> getParameterNames()
	{
		return Arrays.asList(argumentTypes);
	}

	public String getName()
	{
		return name;
	}

	public ModuleInfo getModule()
	{
		return module;
	}

	/**
	 * Only names are compared, so equal names in different modules compare as equal; a
	 * non-FunctionInfo argument fails the cast.
	 */
	public int compareTo(Object obj)
	{
		return getName().compareTo(((FunctionInfo) obj).getName());
	}

	public String getDeclarationAsHTML()
	{
		return generateText(true, true, true, false);
	}

	public String toolTipText()
	{
		return generateText(false, true, true, false);
	}

	public String textToInsert()
	{
		return generateText(false, true, false, true);
	}

	public String toString()
	{
		return generateText(false, false, false, false);
	}

	/**
	 * Example: module "db", name "_sql", result "java.lang.String", arguments "java.lang.Long" and
	 * "[B" give "String $<strong>db</strong>.<strong>sql</strong>(Long, byte[])" as HTML,
	 * "$db.sql((Long), (byte[]))" to insert, and "sql(Long, byte[])" from toString.
	 */
	private String generateText(boolean html, boolean showModule, boolean showResultType, boolean castParameters)
	{
		StringBuffer buf = new StringBuffer(100);

		if (showResultType)
		{
			buf.append(javaClassToPalio(resultType));
			buf.append(' ');
		}
		if (showModule)
		{
			buf.append('$');
			if (html) buf.append("<strong>");
			buf.append(getModule().getName());
			if (html) buf.append("</strong>");
			buf.append('.');
		}
		if (html) buf.append("<strong>");
		// a leading underscore is not part of the displayed name
		buf.append(name.charAt(0) == '_' ? name.substring(1) : name);
		if (html) buf.append("</strong>");
		buf.append('(');
		// The flag puts ", " before every argument except the first.
		boolean next = false;
		for (String parameterType : getParameterNames())
		{
			if (next)
				buf.append(", ");
			else
				next = true;
			if (castParameters) buf.append('(');
			buf.append(javaClassToPalio(parameterType));
			if (castParameters) buf.append(')');
		}
		buf.append(')');
		return buf.toString();
	}

	/**
	 * Names not listed come back unchanged, so "int" stays "int", while "[Ljava.lang.String;"
	 * becomes "Object[]".
	 */
	private static String javaClassToPalio(String clazz)
	{
		if (clazz.equals("java.lang.String"))
			return "String";
		if (clazz.equals("java.lang.Object"))
			return "Object";
		if (clazz.equals("java.lang.Long"))
			return "Long";
		if (clazz.equals("java.lang.Boolean"))
			return "Boolean";
		if (clazz.equals("java.util.Date"))
			return "Date";
		if (clazz.equals("java.util.List"))
			return "List";
		if (clazz.equals("java.util.LinkedList"))
			return "LinkedList";
		if (clazz.equals("java.util.Collection"))
			return "Collection";
		if (clazz.equals("java.util.Enumeration"))
			return "Enumeration";
		if (clazz.equals("java.util.Map"))
			return "Map";
		if (clazz.equals("java.math.BigDecimal"))
			return "BigDecimal";
		if (clazz.equals("palio.compiler.PalioCode"))
			return "PalioCode";
		if (clazz.equals("[B"))
			return "byte[]";
		// nested arrays and object arrays are all presented as Object[]
		if (clazz.startsWith("[[") || clazz.startsWith("[L"))
			return "Object[]";
		return clazz;
	}
}
