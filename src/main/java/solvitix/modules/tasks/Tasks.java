/*
 * Defines the task type: a table of tasks filtered by the group chosen in another selector, and
 * toolbar actions to create, delete, edit, view the running state of a task and stop it. State and
 * stop requests go to the session connection as "palio.scheduler" queries keyed by the task's Long
 * id. The same form builder serves creation and editing. In that form, the task period is one
 * millisecond value in an invisible slot, and a form listener keeps it in sync with a visible
 * amount field and a unit choice.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.gui.GenericComponents;
import solvitix.main.MainFrame;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.palio.PalioType;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.ExtendedAction;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.NumberRange;
import torn.util.Property;
import torn.util.ResourceManager;

public class Tasks extends PalioType
{
	public Tasks(PalioEnvironment environment)
	{
		super(environment, "tasks");
	}

	@Override
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree)
	{
		// The keys "id" and "title" must match the column keys in createFilteredSelector, or those
		// table columns lose their data.
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", PalioEnvironment.icon_task); //$NON-NLS-1$
		content.add("id", key()); //$NON-NLS-1$
		content.add("title", attribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
		content.add("hint", attribute("description")); //$NON-NLS-1$ //$NON-NLS-2$
		return content;
	}

	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree)
	{
		return null;
	}

	private OmeaObjectSetModel createFilteredModel(Selector groupSelector)
	{
		// Starts with an empty query, so the list shows nothing until the group selector fires its
		// first selection event.
		final SimpleSetModel model = new SimpleSetModel(context(), Queries.none(pool()));
		groupSelector.addObjectSelectionListener(new SelectedObjectListener()
		{
			public void selectedObjectChanged(Object previous, Object next)
			{
				// With no group selected, the list shows tasks whose "group" reference is null;
				// otherwise it shows tasks referencing the selected group.
				model.setFilter(next != null ? Queries.refAccess(pool(), "group", (OmeaObjectId) next) : 
					Queries.accessNull(pool(), "group"));
			}
		});
		return model;
	}

	private Selector createFilteredSelector(Selector groupSelector)
	{
		OmeaObjectSetModel set = createFilteredModel(groupSelector);
		ObjectContentModel content = cachedContentForList();

		// Create list model.
		ObjectListModel list = new SetBasedListModel(set, attribute("name"),
			Comparators.default_ascending);

		// Create table.
		ColumnsConfiguration columns = new ColumnsConfiguration(
			new ColumnsConfiguration.Column[] {
				new ColumnsConfiguration.Column("id", "ID", 20, 40, 60), //$NON-NLS-1$ //$NON-NLS-2$
					new ColumnsConfiguration.Column("title", CommonsLanguage.getText("generics.name")) //$NON-NLS-1$ //$NON-NLS-2$ 
			});
		CommonTable jTable = new CommonTable(list, content, columns);
		// Combines the list and content transfer models so one border handles transfers over the
		// table, and their errors are reported on the pane below.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { list, content });

		// Create table titled toolbar.
		JLabel header = new JLabel(lang("title")); //$NON-NLS-1$
		header.setHorizontalAlignment(SwingConstants.CENTER);
		Object[] refreshActions = new Object[] {
			ActionBuilder.defaultRefreshAction(set)
		};
		JPanel top = Swing.borderHorizontal(
			2,
			null,
			header,
			Swing.toolBar(false, refreshActions)
			);
		top.setPreferredSize(new Dimension(26, 26));

		// Create selector.
		TableSelector selector = new TableSelector(
			jTable,
			Swing.borderVertical(
				2,
				top,
				new ObjectTransferBorder(new JScrollPane(jTable), allTransfers),
				null
				),
			list,
			set
			);
		selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(
			environment().getSession(),
			selector));
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		// Auto-selection is off, so a refreshed or refiltered list does not pick a task by itself.
		selector.setAutoSelectionEnabled(false);

		// Create factories.
		Factory formFactory = Dynamic.factory(
			new MethodInvocation(this, "createForm"), //$NON-NLS-1$
			new Object[] { Boolean.FALSE }
			);

		// Create actions.
		Action deleteAction = ActionBuilder.action_delete_selected(
			selector,
			environment(),
			actionLocale());
		// Forms come from createForm(false) through the reflective factory, so the create form has
		// no group field. The setup callback fills the group from the group selector instead.
		Action createAction = ActionBuilder.action_create_form(
			selector,
			type(),
			environment(),
			formFactory, new OmeaObjectSetup()
			{
				// New tasks go to the currently selected group.
				public void performAction(OmeaObject object) throws OmeaException
				{
					// The cast accepts null, so with no group selected the new task's group
					// reference is set to null.
					object.setReference("group", (OmeaObjectId) groupSelector.getSelectedItem()); //$NON-NLS-1$
				}
			},
			actionLocale());
		Action editAction = ActionBuilder.action_edit_form(
			selector,
			type(),
			environment(),
			formFactory,
			actionLocale());
		// Asks the scheduler for a selected task's state and shows either an idle message or a
		// dialog with the thread state and stack trace.
		class ViewStateAction extends ExtendedAction
		{
			public ViewStateAction()
			{
				super(Language.getText("tasks.view-state"),
					new Property("ShortDescription", Language.getText("tasks.view-state-description")), //$NON-NLS-1$ //$NON-NLS-2$
					new Property("MenuItemIcon", ResourceManager.getIcon("cool/snapshot.gif")), //$NON-NLS-1$ //$NON-NLS-2$
					new Property("SmallIcon", ResourceManager.getIcon("cool/snapshot.gif")));//$NON-NLS-1$ //$NON-NLS-2$
				// Keeps the action disabled while no task is selected; the null check below still
				// guards the call.
				ActionBuilder.enableWhenItemSelected(selector, this);
			}

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Object item = selector.getSelectedItem();
					if (item == null)
						return;
					// Assumes every selected item is a SimplePool.Id whose key is a Long; any
					// other item fails with a ClassCastException that the catch below does not
					// handle.
					Long ID = (Long) ((SimplePool.Id) item).getKey();

					// The reply is a Throwable on failure, null when idle, or an array holding a
					// Thread.State at index 0 and StackTraceElement[] at index 1.
					Object result = CallCases.query(
						environment().getSession().getConnection(),
						"palio.scheduler", //$NON-NLS-1$
						new Object[] { "GET_STATE", ID }//$NON-NLS-1$
					).call();
					if (result instanceof Throwable)
					{
						// Wraps the remote error so the catch below shows it like any local
						// OmeaException.
						throw new OmeaException((Throwable) result);
					}

					// Show state.
					Thread.State state = (result == null) ? null : ((Thread.State) ((Object[]) result)[0]);
					if (state == null)
					{
						Messages.showInfoMessage(
							selector.getPane(),
							Language.getText("tasks.idle-state")//$NON-NLS-1$
						);
					}
					else
					{
						StackTraceElement[] stackTrace = (result == null) ? null
							: ((StackTraceElement[]) ((Object[]) result)[1]);
						new ViewTaskStateDialog(MainFrame.getFrame(environment().getSession()),
							ID, state, stackTrace);
					}
				}
				catch (OmeaException e1)
				{
					Messages.showErrorMessage(e1);
				}
			}
		}
		// Sends a stop request for the selected task.
		class StopTaskAction extends ExtendedAction
		{
			public StopTaskAction()
			{
				super(Language.getText("tasks.stop-task"),
					new Property("ShortDescription", Language.getText("tasks.stop-task-description")), //$NON-NLS-1$ //$NON-NLS-2$
					new Property("MenuItemIcon", ResourceManager.getIcon("small/stop.gif")), //$NON-NLS-1$ //$NON-NLS-2$
					new Property("SmallIcon", ResourceManager.getIcon("small/stop.gif")));//$NON-NLS-1$ //$NON-NLS-2$
				ActionBuilder.enableWhenItemSelected(selector, this);
			}

			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Object item = selector.getSelectedItem();
					if (item == null)
						return;
					Long ID = (Long) ((SimplePool.Id) item).getKey();

					Object result = CallCases.query(
						environment().getSession().getConnection(),
						"palio.scheduler", //$NON-NLS-1$
						new Object[] { "STOP", ID }//$NON-NLS-1$
					).call();
					if (result instanceof Throwable)
					{
						// Rethrows the remote Throwable as is; the catch below takes any
						// Throwable, so every error ends in an error message.
						throw (Throwable) result;
					}
					// This check runs only when assertions are enabled; otherwise any
					// non-Throwable reply counts as success.
					assert CallParts.CONFIRMATION.equals(result);
				}
				catch (Throwable e1)
				{
					Messages.showErrorMessage(e1);
				}
			}
		}
		Object[] actions = new Object[] {
			createAction, deleteAction, editAction, new ViewStateAction(), new StopTaskAction()
		};

		// Adds the action toolbar to the header panel's west side once the actions, which need the
		// finished selector, exist.
		top.add(Swing.toolBar(false, actions), BorderLayout.WEST);
		return selector;
	}

	public Editor createEditor(Selector selector)
	{
		// The editor uses createForm(true), so the group field is shown and can be changed for
		// existing tasks.
		Editor editor = Editors.createDefaultEntityEditor(
			environment().sharedLocalContext(),
			selector,
			Editors.createFormEditorModule(
				CommonsLanguage.getText("generics.properties"), environment().sharedLocalContext(), createForm(true)));
		Editors.connectSelectorToEditor(editor, selector);
		return editor;
	}

	/**
	 * The edition flag only decides whether the group choice appears. When a task is created, its
	 * group comes from the group selector instead.
	 */
	public Form createForm(boolean edition)
	{
		StandardForm form = new StandardForm(new FlowFormLayout());

		// Basic attributes.
		FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 100); //$NON-NLS-1$ //$NON-NLS-2$
		form.nextLine();
		FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000); //$NON-NLS-1$ //$NON-NLS-2$
		form.nextLine();
		if (edition)
		{
			environment().taskGroups.addChoiceField(
				form,
				"group", //$NON-NLS-1$
				Language.getText("tasks.group"),//$NON-NLS-1$
				true);
			form.nextLine();
		}
		Shared.addChoiceField(
			environment(),
			form,
			"object", //$NON-NLS-1$
			Language.getText("tasks.object"), //$NON-NLS-1$
			"objects",//$NON-NLS-1$
			true);
		form.nextLine();
		form.addBevelSeparator();
		form.addYesNoField("active", Language.getText("tasks.active")); //$NON-NLS-1$ //$NON-NLS-2$
		form.nextLine();
		form.addTimestampField("startDate", Language.getText("tasks.start-date"), //$NON-NLS-1$ //$NON-NLS-2$
			DataFormats.shortDateFormat);
		form.nextLine();
		// The period is stored in milliseconds under "period" and edited as an amount times a
		// unit.
		addPeriodFields(form, "period", Language.getText("tasks.period")); //$NON-NLS-1$ //$NON-NLS-2$
		form.nextLine();

		// Return result.
		return form;
	}

	public Selector createSelectionPane(Selector groupSelector)
	{
		return createFilteredSelector(groupSelector);
	}

	private ActionLocale actionLocale = null;

	/**
	 * Created once on first use and cached, so all actions of this type share one locale instance.
	 */
	private ActionLocale actionLocale()
	{
		if (actionLocale == null)
			actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}

	// --- Period type.

	private static class PeriodType
	{
		private final String name;
		/**
		 * BigInteger keeps amount times unit exact. For example, 10^12 weeks times 604800000 ms
		 * would overflow a long.
		 */
		private final BigInteger miliseconds;

		public PeriodType(String name, long miliseconds)
		{
			this.name = name;
			this.miliseconds = new BigInteger(String.valueOf(miliseconds));
		}

		@Override public String toString()
		{
			return name;
		}
	}

	/**
	 * Order matters: entries go from the smallest unit to the largest. updateVisibleFields scans
	 * from the end to find the largest fitting unit, and index 1 (seconds) is the default unit for
	 * an empty value.
	 */
	private final static PeriodType[] supportedPeriods = new PeriodType[] {
		new PeriodType(Language.getText("tasks.miliseconds"), 1), //$NON-NLS-1$
			new PeriodType(Language.getText("tasks.seconds"), 1000), //$NON-NLS-1$
			new PeriodType(Language.getText("tasks.minutes"), 1000 * 60), //$NON-NLS-1$
			new PeriodType(Language.getText("tasks.hours"), 1000 * 60 * 60), //$NON-NLS-1$
			new PeriodType(Language.getText("tasks.days"), 1000 * 60 * 60 * 24), //$NON-NLS-1$
			new PeriodType(Language.getText("tasks.weeks"), 1000 * 60 * 60 * 24 * 7)//$NON-NLS-1$
		};

	// --- Period form fields.

	private static void addPeriodFields(final StandardForm form, final String slot, String title)
	{
		// The invisible field carries the combined millisecond value under the slot name, while
		// the two visible fields use the derived names "period.amount" and "period.type".
		form.addInvisibleField(slot);
		final String slotAmount = slot + ".amount"; //$NON-NLS-1$
		final String slotType = slot + ".type"; //$NON-NLS-1$
		// The lower bound of 1 keeps entered amounts positive; there is no upper bound.
		form.addNumericField(slotAmount, title, BigInteger.class, new NumberRange(new BigInteger("1"), null), 0); //$NON-NLS-1$
		form.addChoiceField(slotType, "", DataModels.createComboBoxModel(supportedPeriods)); //$NON-NLS-1$
		form.addFormListener(new FormListener()
		{
			// Each flag suppresses the echo of the other update, so setting the slot does not
			// rewrite the visible fields and the other way round, which avoids an endless event
			// loop.
			private boolean ignoreVisibleFieldEvents = false;
			private boolean ignoreInvisibleFieldEvents = false;

			public void fieldAdded(FormEvent e)
			{
			}

			public void dataChanged(FormEvent e)
			{
				Object fieldId = e.getFieldId();
				// ALL_FIELDS arrives when the whole form gets new data, such as when a task is
				// loaded; like a direct slot change, it refreshes the visible pair.
				if (fieldId.equals(FormEvent.ALL_FIELDS) || fieldId.equals(slot))
				{
					if (!ignoreInvisibleFieldEvents)
						updateVisibleFields();
				}
				else if (fieldId.equals(slotAmount) || fieldId.equals(slotType))
				{
					if (!ignoreVisibleFieldEvents)
						updateInvisibleFields();
				}
			}

			private void updateInvisibleFields()
			{
				ignoreInvisibleFieldEvents = true;
				try
				{
					BigInteger value = (BigInteger) form.getField(slotAmount);
					// A cleared amount clears the stored period rather than storing zero.
					if (value == null)
					{
						form.setField(slot, null);
					}
					else
					{
						// Example: amount 3 with unit minutes stores 3 × 60000 = 180000 ms.
						form.setField(slot, value.multiply(((PeriodType) form.getField(slotType)).miliseconds));
					}
				}
				finally
				{
					ignoreInvisibleFieldEvents = false;
				}
			}

			private void updateVisibleFields()
			{
				ignoreVisibleFieldEvents = true;
				try
				{
					BigInteger value = (BigInteger) form.getField(slot);
					if (value == null)
					{
						form.setField(slotAmount, null);
						// An empty period shows a blank amount with seconds preselected.
						form.setField(slotType, supportedPeriods[1]);
						return;
					}

					// Picks the largest unit that divides the value evenly. Example: 7200000 ms is
					// not a whole number of weeks or days, but it is 7200000 / 3600000 = 2 hours.
					// A value of 0 matches weeks first and shows 0 weeks.
					for (int i = supportedPeriods.length - 1; i >= 0; i--)
					{
						PeriodType type = supportedPeriods[i];
						if (value.mod(type.miliseconds).signum() == 0)
						{
							form.setField(slotAmount, value.divide(type.miliseconds));
							form.setField(slotType, type);
							return;
						}
					}

					// The millisecond unit divides every integer, so the loop always returns
					// before reaching this line.
					assert (false);
				}
				finally
				{
					ignoreVisibleFieldEvents = false;
				}
			}
		});
	}
}
