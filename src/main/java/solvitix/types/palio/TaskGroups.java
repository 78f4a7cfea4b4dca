/*
 * Supplies the models, list selector, editor and form for task groups, with null standing for "no
 * group" next to the stored groups. fullSet and fullList add that null entry to all() and to the
 * name-sorted group list. The list renderer combines the group content with nullContent, so the
 * null row shows the default-group label. createSelectionPane builds the selector, optionally with
 * an editor beside it, and the popup behind addChoiceField's button reuses it. Models, content and
 * locale are built on first call and then cached.
 */
package solvitix.types.palio;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import solvitix.util.DefaultActionLocale;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.FormUtils;
import palio.application.gui.GenericSelectionFrame;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.Lists;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.CompoundSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.StaticSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

public class TaskGroups extends PalioType {

	public TaskGroups(PalioEnvironment env) {
		super(env, "tasks-groups");
	}

	/* FULL SET / FULL LIST - plus optionally no group (null) */

	private ObjectSetModel<Object> fullSet = null;

	/**
	 * Union of all stored groups and a one-element set holding null, so "no group" is a member the
	 * selector can report; built on the first call and cached.
	 */
	public ObjectSetModel<Object> fullSet() {
		if (fullSet == null) {
			StaticSetModel<Object> nullSet = new StaticSetModel<Object>(
					Spaces.anything);
			nullSet.addObject(null);
			fullSet = new CompoundSetModel<Object>(false,
					new ObjectSetModel[] { all(), nullSet });
		}
		return fullSet;
	}

	private ObjectListModel<OmeaObjectId> groupList = null;

	/**
	 * Groups sorted ascending by "name"; this list also serves as one of the selector's transfer
	 * models.
	 */
	private ObjectListModel<OmeaObjectId> groupList() {
		if (groupList == null) {
			groupList = Lists.set(
					all(),
					attribute("name"), Comparators.default_ascending);
		}
		return groupList;
	}

	private ObjectListModel<Object> fullList = null;

	/**
	 * The null entry is placed first, so "no group" heads the list above the sorted groups.
	 */
	private ObjectListModel<Object> fullList() {
		if (fullList == null) {
			fullList = Lists.compound(new ObjectListModel[] {
					Lists.singleton((Object) null), groupList() });
		}
		return fullList;
	}

	/* PRESENTATION */

	// 1. Presentation for existing groups
	@Override
	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(
				space());
		content.add("icon", PalioEnvironment.icon_folder);
		content.add("title", attribute("name"));
		content.add("info", attribute("description"));
		return content;
	}

	/**
	 * Returns null, so this type has no DefaultPresentation; its lists here are drawn from the
	 * content models instead.
	 */
	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		return null;
	}

	private ObjectContentModel<Object> nullContent = null;

	private ObjectContentModel<Object> nullContent() {
		if (nullContent == null)
			nullContent = createContentForNull();
		return nullContent;
	}

	// 2. Presentation for no group (null object)

	private ObjectContentModel<Object> createContentForNull() {
		// The singleton presentation covers only the null object, giving it a folder icon and the
		// localized default-group title.
		SingletonPresentation<Object> content = new SingletonPresentation<Object>(
				null);
		content.add("icon", ResourceManager.getIcon("small/folder.gif"));
		content.add("title", lang("default-group"));
		return content;
	}

	private ListSelector createFullListSelector() {
		// The renderer gets nullContent as well as the group content, so the null entry of
		// fullList is also drawn with an icon and title.
		CommonList jList = new CommonList(SwingModels.createList(fullList(), cachedContentForList()));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] {
				cachedContentForList(), nullContent() }));

		// Transfers on the list are served by the sorted group list and the group content
		// combined, and showTransferErrors reports their failures on the selector pane.
		ObjectTransferModel allTransfers = OmeaModels
				.compoundTransferModels(new ObjectTransferModel[] {
						groupList(), cachedContentForList() });

		JLabel header = new JLabel(lang("title"));
		header.setHorizontalAlignment(JLabel.CENTER);
		
		JPanel top = Swing.borderHorizontal(
			2, null, header, Swing.toolBar(false, new Object[] { ActionBuilder.defaultRefreshAction(all()) })
		);
		top.setPreferredSize(new Dimension(26, 26));

		ListSelector selector = new ListSelector(jList, Swing.borderVertical(
				2, top, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), null),
				fullList(), fullSet());
		Messages.showTransferErrors(selector.getPane(), allTransfers);

		selector.setAutoSelectionEnabled(false);
		
		// The factory calls this object's createForm by name through reflection. Renaming it or
		// changing its signature therefore breaks the create and edit actions at run time, not at
		// compile time.
		Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"));

		Action deleteAction = ActionBuilder.action_delete_selected(
				selector, environment(), actionLocale());

		Action createAction = ActionBuilder
				.action_create_form(selector, type(), environment(),
						formFactory, actionLocale());

		Action editAction = ActionBuilder.action_edit_form(selector, type(),
				environment(), formFactory, actionLocale());

		// The create, delete and edit actions share the selector and locale, and they are added at
		// the west side of the header panel beside the title and refresh button.
		top.add(Swing.toolBar(false, new Object[] { createAction, deleteAction, editAction }), BorderLayout.WEST);
		
		return selector;
	}

	private Editor createEditor(Selector selector) {
		Editor editor = Editors.createDefaultEntityEditor(environment()
				.sharedLocalContext(), selector,
				Editors.createFormEditorModule(CommonsLanguage
						.getText("generics.properties"), environment()
						.sharedLocalContext(), createForm()));
		Editors.connectSelectorToEditor(editor, selector);
		return editor;
	}

	/**
	 * Builds a new form on each call. createEditor calls it directly, and the create and edit
	 * actions call it reflectively.
	 */
	public Form createForm() {
		StandardForm form = new StandardForm();

		FormUtils.addStringField(form, "name", CommonsLanguage
				.getText("generics.name"), true, 50);
		FormUtils.addTextAreaField(form, "description", CommonsLanguage
				.getText("generics.description"), false, 500);
		
		form.getPane().setBorder(Borders.empty4Pixels);
		return form;
	}

	public void addChoiceField(StandardForm form, String fieldId,
			String description, boolean notNull) {
		// The choices come from fullList, so "no group" can be picked; the choice button opens the
		// shared selection popup.
		FormUtils.addChoiceField(form, fieldId, description, notNull, SwingModels
				.createList(fullList(), cachedContentForList()), FormUtils
				.createChoiceButton(form, fieldId, selectionPopupProxy));
		form.setRendererForField(fieldId, SwingModels.createListRenderer(new ObjectContentModel[] {
				cachedContentForList(), nullContent() }));
	}

	public Selector createSelectionPane(boolean editorIncluded) {
		// Without an editor the bare selector is returned; otherwise its pane is placed to the
		// left of the editor in a horizontal split, which replaces the selector's pane.
		if (!editorIncluded)
			return createFullListSelector();

		Selector selector = createFullListSelector();

		return ComponentFactory.replaceSelectorPane(selector, new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT, selector.getPane(),
				createEditor(selector).getPane()));
	}

	/**
	 * Created with the instance, but the factory runs only when a frame is requested; the frame
	 * holds an editor-less selector titled lang("select").
	 */
	public final WindowPopupProxy selectionPopupProxy = WindowPopupManager
			.reuseOneWindow(new Factory() {
				public Object createObject() {
					return new GenericSelectionFrame(
							createSelectionPane(false), lang("select"));
				}
			});

	/* ACTION LOCALE */

	private ActionLocale actionLocale = null;

	/**
	 * Built on first use from type() and shared by the selector's create, edit and delete actions.
	 */
	public ActionLocale actionLocale() {
		if (actionLocale == null)
			actionLocale = new DefaultActionLocale(type());
		return actionLocale;
	}
}
