/*
 * Presents the "designer-history" pool as a filterable table of change records instead of through
 * content or presentation models. createSelector builds a pane with date, user, patch and object
 * filters. Every filter change resets the table's query to the active filters combined with a
 * fixed exclusion of entries whose objectPool is "object tags" or "media contents". The table
 * columns show the date, a localized operation type, the object rebuilt from its stored pool name
 * and key text, the patch and the user. showObjectHistory works through the filters that
 * createSelector stores in fields, so it does nothing before createSelector has been called.
 */
package solvitix.modules.projects;

import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.gui.MenuFactory;
import solvitix.types.palio.DesignerUsers;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.palio.PalioType;
import solvitix.util.Language;

import palio.application.filters.Filter;
import palio.application.filters.FilterPane;
import palio.application.filters.ReferenceFilter;
import palio.application.filters.TimestampFilter;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.functions.OmeaPoolFunctionGenerator;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;


public class DesignerHistory extends PalioType
{
	public DesignerHistory(PalioEnvironment env)
	{
		super(env, "designer-history");
	}

	/**
	 * Both methods return null; history entries are shown only through the table built in
	 * createSelector.
	 */
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree)
	{
		return null;
	}

	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree)
	{
		return null;
	}

	/**
	 * Builds a multi-select list of all designer users, with automatic selection turned off, and
	 * wraps it in a filter on the entry's "user" reference.
	 */
	private Filter createUserFilter()
	{
		final DesignerUsers users = environment().designerUsers;
		CommonList jList = new CommonList(SwingModels.createList(users.getList(), users.cachedContentForList()));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[]{users.cachedContentForList()}));
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(
				new ObjectTransferModel[]{users.getList(), users.cachedContentForList()});
		ListSelector selector = new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers),
				users.getList(), environment().designerUsers.all());
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);
		selector.setMultipleSelectionEnabled(true);
		return new ReferenceFilter(pool(), "user", Language.getText("designer-history.user"),
				Language.getText("designer-history.only-users"), selector);
	}

	public Selector createSelector()
	{
		// The static query and the object column both read this attribute.
		final Attribute objectPoolAttribute = OmeaFunctions.attribute(pool(), "objectPool");

		// These fields are reassigned on every call, so showObjectHistory acts on the filters from
		// the latest selector.
		objectSelectionFilter = new ObjectHistoryFilter(environment(), Language.getText("designer-history.object"));
		allFilters = new FilterPane(new Filter[]
				{
						new TimestampFilter(pool(), "operationDate", null, Language.getText("designer-history.operationDate")),
						createUserFilter(),
						new ReferenceFilter(pool(), "patch", Language.getText("designer-history.patch"),
								Language.getText("designer-history.only-patches"), environment().patches.createSelector(false)),
						objectSelectionFilter
				}
		);
		allFilters.getLeftPane().setBorder(new TitledBorder(CommonsLanguage.getText("filters")));

		// Entries recorded for the "object tags" and "media contents" pools are always excluded,
		// whatever filters are active.
		final Query staticPartOfQuery = Queries.and(
				Queries.not(Queries.isEqual(objectPoolAttribute, OmeaFunctions.fixed("object tags"))),
				Queries.not(Queries.isEqual(objectPoolAttribute, OmeaFunctions.fixed("media contents")))
		);

		// The initial query matches nothing, so the table stays empty until the first filter
		// change fires.
		final SimpleSetModel items = new SimpleSetModel(context(), Queries.none(pool()), 500, true, false);
		allFilters.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				Query query = allFilters.getQuery();
				// A null query means no filter is active, and then only the static exclusion
				// applies.
				items.setFilter(query != null ? Queries.and(staticPartOfQuery, query) : staticPartOfQuery);
			}
		});

		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel(Spaces.omeaPool(pool()));

		OmeaPoolFunctionGenerator generator = new OmeaPoolFunctionGenerator(pool(), context());

		OmeaFunctionModel objectIdAttribute = OmeaFunctions.attribute(pool(), "objectID");

		content.add("operationDate", attribute("operationDate"));
		final ObjectFunctionModel operationTypeFunction = attribute("operationType");
		// The raw operation type is shown as the localized text under the key
		// "designer-history.operationType-" followed by the stored value.
		content.add("operationType", new StaticFunction(Spaces.omeaPool(pool()), Spaces.string())
		{
			public Object getResult(Object object) throws ResultUnavailableException
			{
				return Language.getText("designer-history.operationType-" + operationTypeFunction.getResult(object));
			}
		});

		// resolves the stored pool name and key text of a history entry into the id of the object it refers to
		class RedirectedObject implements OmeaIdFunction
		{

			public Class getResultClass()
			{
				return OmeaObjectId.class;
			}

			/**
			 * Builds the pool key by calling the key class's String constructor reflectively; with
			 * a Long key class, "42" becomes new Long("42").
			 */
			private OmeaObjectId idForPool(SimplePool pool, String id) throws Throwable
			{
				return pool.getObjectId(pool.getKeyClass().getConstructor(String.class).newInstance(id));
			}

			/**
			 * Reads the stored pool name and key text. A SimplePool resolves the key directly. Any
			 * other pool is cast to PairPool and its key text is split at ":", so "12:7" gives
			 * left key "12" and right key "7". Any failure is shown as an error message and yields
			 * null.
			 */
			public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
					throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
			{
				final String pool = (String) objectPoolAttribute.getCachedResult(context, id, tracer);
				final String idText = (String) objectIdAttribute.getCachedResult(context, id, tracer);
				OmeaPool omeaPool = PalioMetaData.getInstance().getPool(pool);
				if (omeaPool instanceof SimplePool)
				{
					try
					{
						return idForPool((SimplePool) omeaPool, idText);
					}
					catch (Throwable e)
					{
						Messages.showErrorMessage(e);
						return null;
					}
				}
				// pair pool keys are stored as "left:right"
				String[] IDs = idText.split(":");
				try
				{
					return ((PairPool) omeaPool).getObjectId(idForPool((SimplePool) ((PairPool) omeaPool).getLeftPool(), IDs[0]),
							idForPool((SimplePool) ((PairPool) omeaPool).getRightPool(), IDs[1]));
				}
				catch (Throwable throwable)
				{
					Messages.showErrorMessage(throwable);
					return null;
				}
			}

			/**
			 * Only the cached lookup, the result class, canBeUpdated and the source pool are
			 * implemented; every other operation throws UnsupportedOperationException.
			 */
			public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
			{
				throw new UnsupportedOperationException();
			}

			public boolean canBeUpdated()
			{
				return false;
			}

			public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException
			{
				throw new UnsupportedOperationException();
			}

			public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException
			{
				throw new UnsupportedOperationException();
			}

			public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException
			{
				throw new UnsupportedOperationException();
			}

			public String toString()
			{
				throw new UnsupportedOperationException();
			}

			/**
			 * The function is evaluated on designer-history entries, so this names that pool as
			 * its source.
			 */
			public OmeaPool getPool()
			{
				return PalioMetaData.designerHistory();
			}

			public OmeaPool getResultPool()
			{
				throw new UnsupportedOperationException();
			}
		}

		content.add("object", generator.convert(new RedirectedObject()));
		content.add("patch", reference("patch"));
		content.add("user", reference("user"));

		// "object" is used twice, so the same resolved object fills both the object column and the
		// view column.
		final ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[]
				{
						new ColumnsConfiguration.Column("operationDate", Language.getText("designer-history.operationDate")),
						new ColumnsConfiguration.Column("operationType", Language.getText("designer-history.operationType")),
						new ColumnsConfiguration.Column("object", Language.getText("designer-history.object")),
						new ColumnsConfiguration.Column("object", Language.getText("designer-history.view")),
						new ColumnsConfiguration.Column("patch", Language.getText("designer-history.patch")),
						new ColumnsConfiguration.Column("user", Language.getText("designer-history.user"))
				}
		);
		// Rows are ordered by key in descending order.
		final SetBasedListModel list = new SetBasedListModel(items, key(), Comparators.default_descending);
		CommonTable table = new CommonTable(SwingModels.createSortableTable(list, content, columns), false)
		{
			public void createDefaultColumnsFromModel()
			{
				super.createDefaultColumnsFromModel();
				// Zero-based columns 3 to 5 (view, patch and user) get the global cached renderer;
				// the check skips this while the model has fewer than six columns.
				if (getColumnCount() < 6)
					return;
				getColumnModel().getColumn(3).setCellRenderer(environment().cachedGlobalTableRenderer());
				getColumnModel().getColumn(4).setCellRenderer(environment().cachedGlobalTableRenderer());
				getColumnModel().getColumn(5).setCellRenderer(environment().cachedGlobalTableRenderer());
			}
		};
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content, list});
		ObjectTransferBorder pane = new ObjectTransferBorder(new JScrollPane(table), allTransfers);
		TableSelector selector = new TableSelector(table, pane, list, items);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		// Adds a small top menu with the title and a refresh action that reloads the items set.
		Selector wrappedSelector = MenuFactory.appendSmallTopMenu(selector, Language.getText("designer-history.title"),
				null, new Object[]{ActionBuilder.defaultRefreshAction(items)});
		// The selector's pane is replaced by a vertical split of the filter pane and the table
		// pane.
		return ComponentFactory.replaceSelectorPane(wrappedSelector, Swing.splitVertical(allFilters.getPane(),
				wrappedSelector.getPane()));
	}

	/**
	 * Both stay null until createSelector runs, and the null checks in showObjectHistory depend on
	 * that.
	 */
	private FilterPane allFilters = null;
	private ObjectHistoryFilter objectSelectionFilter = null;

	/**
	 * The filters are cleared first and the object is set afterwards; the object filter is then
	 * made the active filter and the pane is flushed.
	 */
	public void showObjectHistory(OmeaObjectId id)
	{
		if (allFilters != null)
			allFilters.clear();
		if (objectSelectionFilter != null)
			objectSelectionFilter.setObject(id);
		if (allFilters != null)
		{
			allFilters.setActiveFilter(objectSelectionFilter);
			allFilters.flush();
		}
	}

}
