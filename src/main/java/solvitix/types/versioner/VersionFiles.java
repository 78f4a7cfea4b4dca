/*
 * Builds the versioner pane that lists the files of whichever version is selected in a separate
 * version selector. createSelectionPane hands that selector to createFilteredListSelector, which
 * joins a set model whose filter follows the version selection, a content model that supplies the
 * table columns, and a toolbar of actions. The execute action opens a VersionFileExecutionFrame
 * that collects the ticked options and runs the execution on the session in the background. A
 * read-only environment drops the add and delete actions and switches download and execution to
 * their source variants. The boolean createContent and createPresentation overrides are not used
 * and return null.
 */
package solvitix.types.versioner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import solvitix.util.DefaultActionLocale;
import solvitix.util.DesignerLogger;
import solvitix.util.DownloadFileAction;
import solvitix.util.Language;

import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.utils.Threads;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * The type handling the versions' files.
 */
public class VersionFiles extends VersionerType {

	/**
	 * Constructor.
	 */
	public VersionFiles(VersionerEnvironment environment) {
		super(environment, "files");
	}

	/**
	 * Not used; returns null.
	 */
	@Override
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		return null;
	}

	/**
	 * Not used; returns null.
	 */
	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		return null;
	}

	/**
	 * Creates the basic content model for given group set.
	 *
	 *	create-date -- attribute "create-date"
	 *	diff-version -- full or update version description built from
	 *					"diff-version.name" and "version.name".
	 */
	private DefaultContentModel createContent(final OmeaObjectSetModel items) {
		// The items must come from this type's pool, because every function below is built over
		// pool().
		assert items.getPool().getId().equals(type());
		// The converter turns Omea attribute and path functions into object functions evaluated
		// for the members of items.
		OmeaToObjectFunctionConverter converter = Functions.converter(items, context());
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(Spaces.omeaPool(pool()));
		content.add("create-date", converter.convert(OmeaFunctions.attribute(pool(), "create-date")));
		final ObjectFunctionModel<OmeaObjectId, Object>
			diffVersionNameFunction = converter.convert(OmeaFunctions.pathToAttribute(pool(), "diff-version.name")),
			versionNameFunction = converter.convert(OmeaFunctions.pathToAttribute(pool(), "version.name"));
		content.add("diff-version", new StaticFunction<OmeaObjectId,String>(Spaces.omeaPool(pool()), Spaces.javaClass(String.class)) {
			public String getResult(OmeaObjectId object) throws ResultUnavailableException {
				String	diffVersionName = (String) diffVersionNameFunction.getResult(object),
						versionName = (String) versionNameFunction.getResult(object);
				// A null diff-version name marks a full version, so only the version name is
				// passed; otherwise both names go into the update text.
				if (diffVersionName == null) {
					return Language.getText("files.full-version", versionName);
				}
				return Language.getText("files.update-version", diffVersionName, versionName);
			}
		});
		return content;
	}

	/**
	 * Creates the object set model filtered by selector (from versioner).
	 */
	private OmeaObjectSetModel createFilteredModel(Selector versionSelector) {
		// The set starts with an empty query, so the table stays empty until a version is
		// selected.
		final SimpleSetModel model = new SimpleSetModel(context(), Queries.none(pool()));
		versionSelector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				// Clearing the version selection empties the list; selecting a version shows only
				// files whose "version" reference points to it.
				if (next == null) {
					model.setEmptyFilter();
				} else {
					model.setFilter(Queries.refAccess(pool(), "version", (OmeaObjectId) next));
				}
			}
		});
		return model;
	}

	/**
	 * Creates the selection pane for already assigned items for given version's selector.
	 */
	private Selector createFilteredListSelector(final Selector versionSelector) {
		OmeaObjectSetModel set = createFilteredModel(versionSelector);
		ObjectContentModel<OmeaObjectId> content = createContent(set);
		// Rows are sorted ascending by the "diff-version" text that createContent computes.
		ObjectListModel items = new SetBasedListModel(set, content.extractSlot("diff-version"), Comparators.default_ascending);
		ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
			new ColumnsConfiguration.Column("create-date", CommonsLanguage.getText("generics.creation-date"), -1, 160, -1),
			new ColumnsConfiguration.Column("diff-version", Language.getText("files.version-title"))
		});
		CommonTable jTable = new CommonTable(items, content, columns);
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {
			items, content
		});
		JLabel header = new JLabel(lang("title"));
		header.setHorizontalAlignment(JLabel.CENTER);
		Object listActions[] = new Object[] {
			ActionBuilder.defaultRefreshAction(set)
		};
		JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, listActions));
		top.setPreferredSize(new java.awt.Dimension(26, 26));
		TableSelector selector = new TableSelector(jTable,
			Swing.borderVertical(2, top, new ObjectTransferBorder(new JScrollPane(jTable), allTransfers), null), items, set
		);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(false);
		Action action_execute = new GenericAction(
			Language.getText("files.execute-title"),
			new Property("ShortDescription", Language.getText("files.execute-description")),
			new Property("MenuItemIcon", ResourceManager.getIcon("cool/pages.gif")),
			new Property("SmallIcon", ResourceManager.getIcon("cool/pages.gif")),
			createVersionFileExecutionFunction(selector, environment())
		);
		// Execution needs a selected file, because the frame reads the selected item when it
		// opens.
		ActionBuilder.enableWhenItemSelected(selector, action_execute);
		
		Action action_save = new DownloadFileAction(selector, "files", environment().getSession(), "palio.versioner-files") {
			/** The default file name: instance name, version name and the .zip extension. */
			@Override protected String getDefaultName(OmeaObjectId id) {
				// Builds the instance name, then " - " and the version name, then ".zip", e.g.
				// "inst - v1.zip"; if the lookup fails, the version part is skipped and the result
				// is "inst.zip".
				StringBuilder builder = new StringBuilder(32);
				builder.append(environment().getSession().getSource().getInstance());
				try {
					OmeaObject object = environment().context().get(id);
					// The file object is read first only to follow its "version" reference to the
					// version object, whose name is used.
					object = environment().context().get(object.getReference("version"));
					builder.append(" - ").append(object.getAttribute("name"));
				} catch (OmeaException e) { }
				builder.append(".zip");
				return builder.toString();
			}
			/** Requests the source or regular download depending on read-only mode. */
			@Override protected Object createDownloadRequest(OmeaObjectId object) {
				// The request carries the download kind and the file's pool key; read-only mode
				// asks for the source download.
				return new Object[] { environment().isReadonly() ? "DOWNLOAD_SOURCE" : "DOWNLOAD", ((SimplePool.Id) object).getKey() };
			}
		};

		// Read-only mode gets only execute and save; add and delete exist only when the
		// environment is writable.
		if (!environment().isReadonly()) {
			Action	action_delete = ActionBuilder.action_delete(selector, new Function(1) {
				@Override
				public Object invoke(Object selection) {
					// The selection can be a single id or a collection; only the first element of
					// a collection is dropped, and an empty collection drops nothing.
					try {
						OmeaObjectId id = null;
						if (selection instanceof OmeaObjectId) {
							id = (OmeaObjectId) selection;
						} else if (selection instanceof Collection) {
							Iterator i = ((Collection) selection).iterator();
							if (i.hasNext()) {
								id = (OmeaObjectId) i.next();
							}
						}
						if (id != null) {
							// Errors from the session are shown to the user and the function still
							// returns null.
							environment().getSession().dropVersionFile((Long) ((SimplePool.Id) id).getKey());
						}
					} catch (OmeaException ex) {
						Messages.showErrorMessage(null, ex);
					}
					return null;
				}
			}, actionLocale());
			Action	action_add = new GenericAction(
					Language.getText("generics.add"),
					new Property("ShortDescription", Language.getText("files.create.title")),
					new Property("MenuItemIcon", ResourceManager.getIcon("cool/plus.gif")),
					new Property("SmallIcon", ResourceManager.getIcon("cool/plus.gif"))) {
				/** Creates a version file for the selected version. */
				public void actionPerformed(ActionEvent e) {
					// Adding uses the version selector, not the file table, so a file is created
					// for the selected version; with no version selected nothing happens.
					OmeaObjectId version = (OmeaObjectId) versionSelector.getSelectedItem();
					if (version == null) {
						return;
					}
					try {
						environment().getSession().startVersionFileCreation((Long) ((SimplePool.Id) version).getKey(), null, null);
					} catch (OmeaException ex) {
						Messages.showErrorMessage(null, ex);
					}
				}
			};
			// The add action is enabled only while a version is selected, matching the null check
			// in actionPerformed.
			ActionBuilder.enableWhenItemSelected(versionSelector, action_add);
			// The "-" entries separate groups of buttons in the toolbar.
			Object	actions[] = new Object[] {
				action_add, action_delete, "-", action_execute, "-", action_save
			};
			top.add(Swing.toolBar(false, actions), BorderLayout.WEST);
		} else {
			Object actions[] = new Object[] {
				action_execute, "-", action_save
			};
			top.add(Swing.toolBar(false, actions), BorderLayout.WEST);
		}
		return selector;
	}

	/**
	 * Creates the selection pane for versioner.
	 */
	public Selector createSelectionPane(Selector groupSelector) {
		// The selector passed in must select version ids, because createFilteredModel casts its
		// selection to OmeaObjectId for the "version" filter.
		return createFilteredListSelector(groupSelector);
	}

	// -------------------------------------------------------------------------------------
	// File executor
	// -------------------------------------------------------------------------------------

	private ActionLocale actionLocale = null;

	/**
	 * Created lazily on first use and then reused for this instance.
	 */
	private ActionLocale actionLocale() {
		if (actionLocale == null) {
			actionLocale = new DefaultActionLocale(type());
		}
		return actionLocale;
	}

	/**
	 * The frame for version execution. Shown when user asks for version file execution.
	 */
	public static class VersionFileExecutionFrame extends StandardFormFrame {

		/**
		 * selected is set by canShowFrame each time the frame opens, and performAction reads it
		 * afterwards.
		 */
		final VersionerEnvironment	environment;
		final Selector				selector;
		OmeaObjectId				selected = null;

		/**
		 * Constructor.
		 */
		public VersionFileExecutionFrame(Component parent, VersionerEnvironment environment, Selector selector) {
			super(Language.getText("files.execution-frame.title"), 75);
			this.environment = environment;
			this.selector = selector;
			// The frame is modal, so the user must finish or cancel before going back to the file
			// list.
			setModal(true);
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();
			// When the parent is the table inside a scroll pane, the frame is centered on the
			// visible viewport rather than on the whole table.
			if (parent.getParent() instanceof JViewport) {
				parent = parent.getParent();
			}
			GUIUtils.centerOn(this, parent);
		}

		/**
		 * Creates the basic form.
		 */
		protected Form createForm() {
			final StandardForm form = new StandardForm();
			form.addYesNoField("delete-all", Language.getText("files.execution-frame.delete-all"));
			form.setFieldToolTipText("delete-all", Language.getText("files.execution-frame.delete-all-tooltip"));
			form.addBevelSeparator();
			form.addYesNoField("ignore-media", Language.getText("files.execution-frame.ignore-media"));
			form.addYesNoField("ignore-privs", Language.getText("files.execution-frame.ignore-privs"));
			form.addYesNoField("ignore-roles", Language.getText("files.execution-frame.ignore-roles"));
			form.addYesNoField("ignore-tasks", Language.getText("files.execution-frame.ignore-tasks"));
			form.addYesNoField("ignore-params", Language.getText("files.execution-frame.ignore-params"));
			form.addBevelSeparator();
			form.addFormListener(new FormListener() {
				public void fieldAdded(FormEvent e) {
				}
				public void dataChanged(FormEvent e) {
					// ignore-roles is editable only while ignore-privs is exactly FALSE, so a null
					// value also locks it.
					form.setFieldEditable("ignore-roles", Boolean.FALSE.equals(form.getField("ignore-privs")));
					// Changes made by code, such as the resets in canShowFrame, only update
					// editability and force no values.
					if (!e.isUserAction()) {
						return;
					}
					// When the user ticks ignore-privs, ignore-roles is also ticked and locked;
					// unticking ignore-privs unlocks it but leaves it ticked.
					if (Boolean.TRUE.equals(form.getField("ignore-privs"))) {
						form.setField("ignore-roles", Boolean.TRUE);
					}
				}
			});
			return form;
		}

		/**
		 * Performs the selected action.
		 */
		protected boolean performAction() {
			final ArrayList<String> options = new ArrayList<String>(5);
			// Each field whose value is TRUE adds its id as an option, e.g. ticking delete-all and
			// ignore-tasks yields ["delete-all", "ignore-tasks"] in the form's field order.
			for (Object fieldId : getForm().getFields()) {
				if (Boolean.TRUE.equals(getForm().getField(fieldId))) {
					options.add((String) fieldId);
				}
			}
			// Execution runs off the calling thread; failures are only logged, not shown to the
			// user.
			Threads.startAsynchronous(false, new Runnable() {
				public void run() {
					String optionArray[] = options.toArray(new String[options.size()]);
					// selected must have been set by canShowFrame and be a SimplePool.Id, whose
					// key is the file id sent to the session.
					Long versionFile = (Long) ((SimplePool.Id) selected).getKey();
					try {
						// Read-only mode executes the source version file instead of the regular
						// one.
						if (environment.isReadonly()) {
							environment.getSession().executeSourceVersionFile(versionFile, optionArray);
						} else {
							environment.getSession().executeVersionFile(versionFile, optionArray);
						}
					} catch (OmeaException e) {
						DesignerLogger.getLogger("solvitix.services.versioner").log(
							Level.SEVERE, "cannot-execute-version", e);
					}
				}
			});
			// Returns true at once, before the execution has finished or failed.
			return true;
		}

		/**
		 * Resets the form for the selected version file; false if nothing can be shown.
		 */
		@Override
		protected boolean canShowFrame() {
			// The inherited checks run first; then the frame opens only for a selected file.
			if (!super.canShowFrame()) {
				return false;
			}
			selected = (OmeaObjectId)(selector.getSelectedItem());
			if (selected == null) {
				return false;
			}
			try {
				// Loading the object checks that the selected file can still be read; if it
				// cannot, the error is shown and the frame stays closed.
				environment.context().get(selected);
				// All six options are reset to FALSE each time, so ticks from an earlier run never
				// carry over.
				getForm().setField("delete-all", Boolean.FALSE);
				getForm().setField("ignore-media", Boolean.FALSE);
				getForm().setField("ignore-privs", Boolean.FALSE);
				getForm().setField("ignore-roles", Boolean.FALSE);
				getForm().setField("ignore-tasks", Boolean.FALSE);
				getForm().setField("ignore-params", Boolean.FALSE);
			} catch (OmeaException e) {
				Messages.showErrorMessage(null, e);
				return false;
			}
			return true;
		}

	}

	/**
	 * Creates the function showing the version file execution frame.
	 */
	public static Function createVersionFileExecutionFunction(final Selector selector, VersionerEnvironment context) {

		// The frame is named by a class string with constructor arguments matching
		// VersionFileExecutionFrame(Component, VersionerEnvironment, Selector), so renaming,
		// moving or changing that constructor requires updating this call.
		final WindowPopupProxy	popupProxy = WindowPopupManager.reuseOneWindow(
			Dynamic.factory("solvitix.types.versioner.VersionFiles$VersionFileExecutionFrame", java.awt.Frame.class,
			new Object[] { selector.getPane(), context, selector })
		);

		return new Function(0) {
			public Object invoke() {
				// With no file selected the function does nothing and returns null.
				if (selector.getSelectedItem() != null) {
					popupProxy.popupWindow();
				}
				return null;
			}
		};
	}

}
