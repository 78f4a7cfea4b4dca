/*
 * Builds Swing selectors over Omea object-set models: lists, tables, vertical cascades,
 * selector-editor splits and selection panes with a small top menu. Table panes are layered.
 * createPalioTableSelector fills content slots and columns, then calls createTableSelector, which
 * adds the sorted list model, the table, the transfer border, error display and a history popup.
 * createSelectionPane then adds create, delete and refresh actions. The cascade handler filters
 * the detail set by each detail's "type" reference, can widen the filter to every subtype in the
 * type tree, and follows a global preference through a listener whose removal goes into the
 * caller's disposables.
 */
package solvitix.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;

import solvitix.main.ModuleManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.project.Session;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Disposal;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.session.OmeaEnvironment;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * Generic and reusable GUI components.
 */
public class GenericComponents {

	/**
	 * Global preference node shared by every cascade handler built here; each handler listens on
	 * it for the key below.
	 */
	public static final Preferences facilitiesPreferences = Preferences.getGlobalInstance().node("/gui/facilities");

	/**
	 * Key of a boolean preference; updateDetailView reads it with a default of true, so subtype
	 * filtering is on until it is set to false.
	 */
	public static final String SELECTING_TYPE_SELECTS_SUBTYPES = "selecting-type-selects-subtypes";

	/**
	 * Create cascade handler for one-to-many relation.
	 * The detail selector should be limited to the objects
	 * matching cascade selection item.
	 */
	public static CascadeSelector.CascadeHandler genericCascadeHandler(final PalioEnvironment context, final SimpleSetModel details, Disposables disposables) {
		// Follows a detail object's "type" attribute to its master id; it resolves a detail's
		// master and also builds the detail filter queries.
		final Reference detailToMaster = OmeaFunctions.path(details.getPool(), "type");
		// Remembers the last master item so that a preference change can rebuild the detail filter
		// without a new master selection.
		class Handler implements CascadeSelector.CascadeHandler, PreferenceChangeListener {

			@Override
			public boolean willDetailSelectionChange(CascadeSelector selector, Object oldMasterItem, Object newMasterItem) {
				// Returns true unconditionally, so the cascade treats every master change as
				// changing the detail selection.
				return true;
			}
		
			@Override
			public void adjustMasterSelector(CascadeSelector selector, Object newDetailItem) {
				// Selects the master of a newly selected detail. Only OmeaObjectId items are
				// resolved; others are ignored. If the master selector vetoes the change, it is
				// silently kept as it was. Lookup errors are shown to the user.
				try {
					if (newDetailItem instanceof OmeaObjectId) {
						selector.getMasterSelector().setSelectedItem(detailToMaster.getResult(context.context(), (OmeaObjectId) newDetailItem));
					}
				} catch (OmeaException e) {
					Messages.showErrorMessage(e);
				} catch (VetoException e) {
					// don't care
				}
			}
		
			/**
			 * Null until adjustDetailSelector first runs; a preference change before that does
			 * nothing, since null fails the instanceof test.
			 */
			Object lastMasterItem;
			
			@Override
			public void preferenceChange(PreferenceChangeEvent e) {
				updateDetailView(lastMasterItem);
			}
			
			@Override
			public void adjustDetailSelector(CascadeSelector selector, final Object newMasterItem) {
				lastMasterItem = newMasterItem;
				updateDetailView(newMasterItem);
			}

			/**
			 * Master items that are not OmeaObjectId leave the current detail filter untouched.
			 */
			private void updateDetailView(final Object newMasterItem) {
				if (newMasterItem instanceof OmeaObjectId) {
					// With the preference on, details whose type is any descendant of the master
					// in the type tree pass. With it off, only details whose type equals the
					// master pass.
					if (facilitiesPreferences.getBoolean(SELECTING_TYPE_SELECTS_SUBTYPES, true)) {
						final ObjectTreeModel tree = context.types.treeModel();
						Runnable selectDescendants = new Runnable() {
							@Override
							public void run() {
								Collection ids = OmeaModels.getAllDescendants(tree, newMasterItem);
								ObjectTransferState state = tree.getObjectTransferState();
								// The tree may reload between scheduling and running. READY
								// applies the filter from the descendants just read, WAITING
								// re-queues this same runnable, and any other state leaves the
								// filter alone.
								if (state == ObjectTransferState.READY) {
									details.setFilter(Queries.refAccessOneOf(detailToMaster, ids));
								} else if (state == ObjectTransferState.WAITING) {
									OmeaModels.invokeWhenReady(tree, this, null);
								}
							}
						};
						// Waits until the type tree has finished loading, because descendants read
						// from a partly loaded tree would give an incomplete filter.
						OmeaModels.invokeWhenReady(tree, selectDescendants, null);
					} else {
						details.setFilter(Queries.refAccess(detailToMaster, (OmeaObjectId) newMasterItem));
					}
				}
			}
		}
		final Handler handler = new Handler();
		// Subscribes to changes of this one key only. The matching disposal is added next, so that
		// disposing the caller's disposables detaches the handler from the global node.
		facilitiesPreferences.addPreferenceChangeListener(SELECTING_TYPE_SELECTS_SUBTYPES, handler);
		disposables.add(Disposal.preferenceChangeListenerDisposal(facilitiesPreferences, SELECTING_TYPE_SELECTS_SUBTYPES, handler));
		return handler;
	}

	/**
	 * Expand whole tree after showing first time.
	 */
	public static void expandAllAfterFirstExposition(final JTree tree, final ObjectTransferModel transfer) {
		// Expands every node. It runs only after the transfer model reports ready, so nodes still
		// loading are included.
		final Runnable whenReady = new Runnable() {
			public void run() {
				GUIUtils.expandAll(tree);
			}
		};
		// A tree already on screen waits only for its data. Otherwise expansion is deferred until
		// the tree is first added to a showing hierarchy.
		if (tree.isShowing()) {
			OmeaModels.invokeWhenReady(transfer, whenReady, null);
		} else {
			tree.addAncestorListener(new AncestorListener() {
				public void ancestorAdded(AncestorEvent event) {
					// The listener removes itself first, so later re-parenting of the tree does
					// not expand it again.
					tree.removeAncestorListener(this);
					OmeaModels.invokeWhenReady(transfer, whenReady, null);
				}
				public void ancestorMoved(AncestorEvent event) {
				}
				public void ancestorRemoved(AncestorEvent event) {
				}
			});
		}
	}

	/**
	 * Create default list selector for specified list of items.
	 * Bridge the gap between OmeaObjectSetModel, ListSelector and toolkit notation.
	 */
	public static ListSelector createDefaultListSelector(OmeaEnvironment env, ObjectSetModel<OmeaObjectId> items, boolean autoSelectionEnabled) {
		// The environment must be a PalioEnvironment; any other implementation causes a
		// ClassCastException here.
		OmeaContentModel content = ((PalioEnvironment)env).createDefaultContent(items);
		// Items are ordered ascending by their "title" content slot.
		SetBasedListModel list = new SetBasedListModel(items,
				content.extractSlot("title"),
				Comparators.default_ascending);
		CommonList jList = new CommonList(SwingModels.createList(list, content));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[]{content}));
		// Combines content and list loading, so the border and the error display reflect both.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content, list});
		ListSelector selector = new ListSelector(jList,
				new ObjectTransferBorder(new JScrollPane(jList), allTransfers),
				list,
				items);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		return selector;
	}
	
	/**
	 * Create vertically split cascade selector.
	 */
	public static CascadeSelector createVerticallySplitCascadeSelector(Selector masterSelector, Selector detailSelector, CascadeSelector.CascadeHandler cascadeHandler) {
		// Anonymous subclass whose only change is the pane layout: master above detail, split at
		// 0.6, with an empty border.
		return new CascadeSelector(masterSelector, detailSelector, cascadeHandler) {
			@Override
			protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
				JSplitPane pane = Utils.createVerticalSplit(masterSelector.getPane(), detailSelector.getPane(), 0.6f);
				pane.setBorder(Borders.empty);
				return pane;
			}
		};
	}
	
	/**
	 * Create selector-editor pane. Both controls are connected. First is
	 * left aligned and it is source for editor.
	 */
	public static Container createSelectorEditorPane(Selector selector, Editor editor, float splitPosition) {
		// The connection is made first so the editor follows the selector's selection. The
		// selector goes on the left at the given split position.
		Editors.connectSelectorToEditor(editor, selector);
		JSplitPane mainSplit = Utils.createHorizontalSplit(selector.getPane(), editor.getPane(), splitPosition);
		// Fixed preferred size of 800 by 600 for the whole split.
		mainSplit.setPreferredSize(new Dimension(800, 600));
		return mainSplit;
	}
	
	/**
	 * Simplified method to create selection pane with minimal options.
	 */
	public static Selector createSelectionPane(OmeaEnvironment env, Selector selector, String name, OmeaObjectSetModel items, Action createItemAction) {
		// Action texts are localised by the pool id of the items.
		DefaultActionLocale locale = new DefaultActionLocale(items.getPool().getId());
		// The first group holds the given create action and delete-selected; the second holds a
		// refresh of the item set.
		return MenuFactory.appendSmallTopMenu(selector, name, new Object[] {
				createItemAction,
				ActionBuilder.action_delete_selected(selector, env, locale)
			}, new Object[] {
				ActionBuilder.defaultRefreshAction(items)
			});
	}
	
	/**
	 * Simplified method to create selection pane.
	 */
	public static Selector createSelectionPane(OmeaEnvironment context, Selector selector, String name, OmeaObjectSetModel items, Selector enableCreateItemActionIfSomethingSelected, Function createItemActionImpl) {
		// The create action starts from the given function and is then enabled by the rule below.
		Action createItemAction = ActionBuilder.action_create(selector, createItemActionImpl, new DefaultActionLocale(items.getPool().getId()));
		// With a non-null selector, creation is enabled only while that selector has a selection,
		// for example a master row in a cascade. A null selector leaves it always enabled.
		if (enableCreateItemActionIfSomethingSelected != null) {
			ActionBuilder.enableWhenItemSelected(enableCreateItemActionIfSomethingSelected, createItemAction);
		} else {
			createItemAction.setEnabled(true);
		}
		return createSelectionPane(context, selector, name, items, createItemAction);
	}

	/**
	 * Create popup menu manager showing popup with options for element history.
	 */
	public static SelectorPopupHandler createShowElementHistoryPopupHandler(final Session session, final Selector selector) {
		return new SelectorPopupHandler() {
			// Built once and reused for every object. Its single item acts on the selector's
			// current selection when fired, not on the object passed in.
			private JPopupMenu cachedMenu = null;
			@Override
			public JPopupMenu createMenuForObject(Object object) {
				if (cachedMenu == null) {
					cachedMenu = new JPopupMenu();
					cachedMenu.add(createShowElementHistoryMenuItem(session, selector));
				}
				return cachedMenu;
			}
		};
	}
	
	/**
	 * Create menu item for showing element history in project.
	 */
	public static JMenuItem createShowElementHistoryMenuItem(final Session session, final Selector selector) {
		final Action showElementHistory = new ExtendedAction(
				Language.getText("designer-history.show-object-history"),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/binocular.gif")),
				new Property("SmallIcon", ResourceManager.getIcon("small/binocular.gif"))) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only OmeaObjectId selections are acted on. The project manager module is opened
				// for the session and asked to show that element's history.
				Object selection = selector.getSelectedItem();
				if (selection instanceof OmeaObjectId) {
					((ProjectManager) ModuleManager.openModule(session, "PROJECT_MANAGER")).showElementHistory((OmeaObjectId) selection);
				}
			}
		};
		// The menu item is enabled only while the selector has a selected item.
		ActionBuilder.enableWhenItemSelected(selector, showElementHistory);
		return GUIUtils.createMenuItem(showElementHistory);
	}
	
	/**
	 * Factory method for table selector.
	 */
	public static TableSelector createTableSelector(Session session, OmeaEnvironment context, OmeaObjectSetModel items, ObjectContentModel content, ColumnsConfiguration columns, OmeaFunctionModel sortBy, boolean autoSelectionEnabled, boolean multipleSelectionEnabled) {
		// Rows are ordered ascending by the values of sortBy, evaluated against the items in the
		// environment's context.
		SetBasedListModel list = new SetBasedListModel(items,
				new OmeaToFunctionBridge(items, context.context(), sortBy, false),
				Comparators.default_ascending);
		// The table's columns come from the given content and column configuration.
		CommonTable table = new CommonTable(SwingModels.createSortableTable(list, content, columns), false);
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content, list});
		ObjectTransferBorder pane = new ObjectTransferBorder(new JScrollPane(table), allTransfers);
		TableSelector selector = new TableSelector(table, pane, list, items);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		selector.setMultipleSelectionEnabled(multipleSelectionEnabled);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		// Every table selector built here gets the element-history popup.
		selector.setPopupHandler(createShowElementHistoryPopupHandler(session, selector));
		return selector;
	}
	
	/**
	 * Create table selector for PALIO environment.
	 */
	public static TableSelector createPalioTableSelector(PalioEnvironment env, OmeaObjectSetModel items, boolean autoSelectionEnabled, boolean multipleSelectionEnabled) {
		// Content slots: "id" from the pool key, then the environment's own columns for this pool,
		// then "name" from the name attribute.
		OmeaPool pool = items.getPool();
		OmeaContentModel content = new OmeaContentModel(items, env.context());
		content.add("id", OmeaFunctions.key(pool));
		env.putTableColumns(content, pool.getId());
		content.add("name", OmeaFunctions.attribute(pool, "name"));
		// The base layout is id then name; optional columns are inserted between them below.
		ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
			// generic ID column
			new ColumnsConfiguration.Column("id", "ID"),
			// generic name column
			new ColumnsConfiguration.Column("name", CommonsLanguage.getText("generics.name"))
		});
		// code column is configurable
		if (content.containsSlot("code")) {
			// Column "code" is inserted after id only when the environment supplied a "code" slot.
			columns.insertColumn(1, new ColumnsConfiguration.Column("code", CommonsLanguage.getText("generics.code")));
		}
		// status column
		if (content.containsSlot("flag")) {
			// Also inserted at index 1, so it lands before "code". With both slots present the
			// order is id, flag, code, name.
			columns.insertColumn(1, new ColumnsConfiguration.Column("flag", "[I]"));
		}
		// specialized table setup
		TableSelector selector = createTableSelector(env.getSession(), env, items, content, columns, OmeaFunctions.key(pool), autoSelectionEnabled, multipleSelectionEnabled);
		// The control of a TableSelector is the JTable built in createTableSelector, which makes
		// this cast hold.
		JTable table = (JTable) selector.getControl();
		// adjust column widths
		TableColumn column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(40);
		column.setMaxWidth(80);
		// Index 1 is the flag column only when the flag slot exists, because flag is always
		// inserted last at index 1; it is then fixed at 20.
		if (content.containsSlot("flag")) {
			column = table.getColumnModel().getColumn(1);
			column.setPreferredWidth(20);
			column.setMaxWidth(20);
		}
		return selector;
	}

	/**
	 * Customized implementation of method to create selection pane.
	 */
	public static Selector createPalioTableSelectionPane(String name, PalioEnvironment context, OmeaObjectSetModel items, Selector masterSelector, Function selectorStyle, Function createItemActionImpl) {
		// Auto-selection and multiple selection are on. The optional style is applied before the
		// menu is attached. A null masterSelector leaves creation always enabled.
		TableSelector selector = createPalioTableSelector(context, items, true, true);
		if (selectorStyle != null) {
			selectorStyle.invoke(selector);
		}
		return createSelectionPane(context, selector, name, items, masterSelector, createItemActionImpl);
	}
	
	/**
	 * Customized implementation of method to create selection pane.
	 */
	public static Selector createPalioTableSelectionPane(PalioEnvironment context, String name, OmeaObjectSetModel items, Factory formFactory, FormSetup formSetup, Selector masterSelector, Function selectorSetup) {
		// The pool id is the item type; it names the form to create and the action locale.
		String itemType = items.getPool().getId();
		// The optional setup function runs on the bare table selector before the create action and
		// menu are attached.
		TableSelector baseSelector = createPalioTableSelector(context, items, true, true);
		if (selectorSetup != null) {
			selectorSetup.invoke(baseSelector);
		}
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context, formFactory, null, formSetup, new DefaultActionLocale(itemType));
		// Same enable rule as the other overload: active only while masterSelector has a
		// selection, or always when it is null.
		if (masterSelector != null) {
			ActionBuilder.enableWhenItemSelected(masterSelector, createItemAction);
		} else {
			createItemAction.setEnabled(true);
		}
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}
	
	/**
	 * Customized implementation of method to create selection pane.
	 */
	public static Selector createGenericTableSelectionPane(Session session, OmeaEnvironment context, String name, OmeaObjectSetModel items, OmeaContentModel content, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Factory formFactory) {
		String itemType = items.getPool().getId();
		// Auto-selection and multiple selection are on. Creation opens a form from formFactory and
		// is always enabled, with no master dependency.
		TableSelector baseSelector = createTableSelector(session, context, items, content, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context, formFactory, new DefaultActionLocale(itemType));
		createItemAction.setEnabled(true);
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}
	
	/**
	 * Customized implementation of method to create selection pane.
	 */
	public static Selector createGenericTableSelectionPane(Session session, OmeaEnvironment context, String name, OmeaObjectSetModel items, OmeaContentModel content, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Function createItem) {
		String itemType = items.getPool().getId();
		// Same as the form-based overload, except that creation runs the given function instead of
		// opening a form.
		TableSelector baseSelector = createTableSelector(session, context, items, content, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create(baseSelector, createItem, new DefaultActionLocale(itemType));
		createItemAction.setEnabled(true);
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}

}
