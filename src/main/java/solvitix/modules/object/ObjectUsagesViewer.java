/*
 * Read-only panel that lists the pages whose "body" references a given object and the tasks whose
 * "object" references it. Two set models start with a query matching nothing and get a reference
 * filter when startEditing receives an id from the "objects" pool. They feed one compound list,
 * with pages sorted by code and tasks by name. Double-clicking an id row opens that item, and
 * stopEditing empties both sets.
 */
package solvitix.modules.object;

import java.awt.Component;

import javax.swing.JScrollPane;

import solvitix.main.Navigation;
import solvitix.types.palio.PalioEnvironment;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.CompoundListModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.swing.SwingModels;

public class ObjectUsagesViewer implements Editor
{
	private final Component pane;
	private final SimpleSetModel pages;
	private final SimpleSetModel tasks;

	public ObjectSetModel<OmeaObjectId> getPages()
	{
		return pages;
	}

	public ObjectSetModel<OmeaObjectId> getTasks()
	{
		return tasks;
	}

	public ObjectUsagesViewer(final PalioEnvironment env)
	{
		// Both sets start empty, so nothing is listed until startEditing supplies an object.
		pages = new SimpleSetModel(env.context(), Queries.none(PalioMetaData.pages()));
		tasks = new SimpleSetModel(env.context(), Queries.none(PalioMetaData.tasks()));

		// Each sub-list is sorted ascending, pages by their "code" attribute and tasks by "name".
		CompoundListModel<OmeaObjectId> list = new CompoundListModel(new ObjectListModel[]
				{
						new SetBasedListModel(pages, env.pages.attribute("code"), Comparators.default_ascending),
						new SetBasedListModel(tasks, env.tasks.attribute("name"), Comparators.default_ascending)
				});

		CommonList jList = new CommonList(SwingModels.createList(list, null));

		ObjectContentModel[] content = env.createContentForList(new String[]{"pages", "tasks"});

		jList.setCellRenderer(SwingModels.createListRenderer(content));
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(content, new ObjectTransferModel[]{list});
		ListSelector refersSelector = new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers),
				list, null);

		refersSelector.setPopupHandler(new SelectorPopupHandler()
		{
			public void performDoubleClick(Object object)
			{
				// Only OmeaObjectId rows navigate; any other double-clicked value is ignored.
				if (object instanceof OmeaObjectId)
					Navigation.showItem(env.getSession(), (OmeaObjectId) object);
			}
		});

		pane = refersSelector.getPane();
		Messages.showTransferErrors(pane, allTransfers);
	}

	/**
	 * There are no edits to discard in a read-only view.
	 */
	public void cancelEditing() {}

	public Component getPane()
	{
		return pane;
	}

	/**
	 * A null item, or an id from any pool other than "objects" (for example one from "pages"),
	 * clears both lists. A non-OmeaObjectId item fails the cast.
	 */
	public void startEditing(Object item)
	{
		if (item == null || !(((OmeaObjectId)item).getPool().getId()).equals("objects"))
		{
			pages.setEmptyFilter();
			tasks.setEmptyFilter();
		}
		else
		{
			pages.setFilter(Queries.refAccess(PalioMetaData.getInstance().getPool("pages"), "body", (OmeaObjectId)item));
			tasks.setFilter(Queries.refAccess(PalioMetaData.getInstance().getPool("tasks"), "object", (OmeaObjectId)item));
		}
	}

	public void stopEditing()
	{
		pages.setEmptyFilter();
		tasks.setEmptyFilter();
	}
}
