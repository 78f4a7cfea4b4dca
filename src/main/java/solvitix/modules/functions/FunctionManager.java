/*
 * Caches, for each session, the modules and functions read from the session's server, for lookup
 * by name and for display as a tree. getFunctionManager keeps one manager per session in a weak
 * map, so a manager can be collected along with its session. The first call of getFunctionInfo or
 * getFunctionTreeModel reads the whole catalogue through modules(), filling both the module list
 * and the name map. Later calls reuse it, while a failed read leaves the list unset, so the next
 * call reads again.
 */
package solvitix.modules.functions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import palio.application.util.Messages;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import solvitix.project.Session;

import torn.omea.framework.errors.OmeaException;

// The module and function catalogue of a session's server ("palio.modules"), read once on first use.
public class FunctionManager
{
	/**
	 * Weak keys let an entry go once its session is unreachable elsewhere.
	 */
	private static final Map<Session, FunctionManager> managers = new WeakHashMap<Session, FunctionManager>();

	/**
	 * Synchronized on the class, so two threads cannot create two managers for one session.
	 */
	public static synchronized FunctionManager getFunctionManager(Session session)
	{
		FunctionManager manager = managers.get(session);
		if (manager == null)
			managers.put(session, manager = new FunctionManager(session));
		return manager;
	}

	// weak, as the managers' map holds its key weakly
	private final WeakReference<Session> session;
	private List<ModuleInfo> modules;
	// "module.name", with and without the leading underscore of the Java name
	private final Map<String, FunctionInfo> functions = new HashMap<String, FunctionInfo>();

	private FunctionManager(Session session)
	{
		this.session = new WeakReference<Session>(session);
	}

	/**
	 * Synchronized, so the catalogue is read once. The list is assigned only after every module is
	 * read, so a failure leaves modules null and the next call starts over.
	 */
	private synchronized List<ModuleInfo> modules() throws OmeaException
	{
		if (modules == null)
		{
			List<ModuleInfo> list = new ArrayList<ModuleInfo>();
			for (PalioModuleEntry entry : session.get().getAllModules())
			{
				ModuleInfo module = new ModuleInfo(entry.getName(), entry.getClassName());
				for (PalioFunctionEntry f : session.get().getFunctions(entry.getName()))
				{
					FunctionInfo function = new FunctionInfo(module, f.getName(), f.getResultType(), f.getArgumentTypes());
					module.functions.add(function);
					String name = f.getName();
					// putIfAbsent keeps the first function read for a key. "_get" in module "m" is
					// filed as both "m._get" and "m.get", while for a plain "get" the second put
					// repeats the first key.
					functions.putIfAbsent(module.getName() + '.' + name, function);
					functions.putIfAbsent(module.getName() + '.' + name.substring(name.startsWith("_") ? 1 : 0), function);
				}
				list.add(module);
			}
			modules = list;
		}
		return modules;
	}

	// null when the catalogue has no such function (or cannot be read)
	public FunctionInfo getFunctionInfo(String name)
	{
		try
		{
			modules();
		}
		catch (OmeaException ex)
		{
			return null;
		}
		// Lookup is by exact, case-sensitive key, e.g. "m.get".
		return functions.get(name);
	}

	// root, its ModuleInfo children and their FunctionInfo leaves; empty when the catalogue cannot be read
	public TreeModel getFunctionTreeModel()
	{
		List<ModuleInfo> list;
		try
		{
			list = modules();
		}
		catch (OmeaException ex)
		{
			Messages.showErrorMessage(ex);
			// After the error is shown, the empty list gives a tree with only the root, and this
			// model keeps that list even if a later read succeeds.
			list = new ArrayList<ModuleInfo>();
		}
		final List<ModuleInfo> roots = list;
		final Object root = "functions";
		return new TreeModel()
		{
			public Object getRoot()
			{
				return root;
			}

			private List<?> children(Object parent)
			{
				// Any other node, including a function, gets an empty list, so a FunctionInfo has
				// no children.
				return parent == root ? roots : parent instanceof ModuleInfo ? ((ModuleInfo) parent).functions : new ArrayList<Object>();
			}

			public Object getChild(Object parent, int index)
			{
				return children(parent).get(index);
			}

			public int getChildCount(Object parent)
			{
				return children(parent).size();
			}

			public boolean isLeaf(Object node)
			{
				return node instanceof FunctionInfo;
			}

			public int getIndexOfChild(Object parent, Object child)
			{
				return children(parent).indexOf(child);
			}

			public void valueForPathChanged(TreePath path, Object newValue)
			{
			}

			// Listeners are not kept, so the model sends no change events.
			public void addTreeModelListener(TreeModelListener l)
			{
			}

			public void removeTreeModelListener(TreeModelListener l)
			{
			}
		};
	}
}
