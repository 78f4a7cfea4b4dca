/*
 * Builds a Swing pane listing the designer roles of whichever user another selector has selected,
 * with refresh, create and delete actions. createSelectionPane hands the user selector to
 * createFilteredListSelector, which gets its rows from createFilteredModel: a set model that
 * re-queries by the "user" reference each time that selection changes. The create action builds
 * its form by calling createForm(false) reflectively, stamps the new role with the selected user,
 * and is enabled only while a user is selected. Both actions share one lazily created
 * actionLocale.
 */
package solvitix.types.palio;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.util.DefaultActionLocale;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;
import palio.services.users.DesignerRoles;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.form.FieldValidators;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;

public class DesignerUserRoles extends PalioType {
    
    public DesignerUserRoles(PalioEnvironment env) {
        super(env, "designer-roles");
    }
    
    public ObjectContentModel<OmeaObjectId> createContent(boolean internal) {
        DefaultContentModel<OmeaObjectId> content =
            new DefaultContentModel<OmeaObjectId>(space());
        content.add("title", attribute("systemId"));
        return content;
    }
    
    public DefaultPresentation<OmeaObjectId> createPresentation(boolean internal) {
        return null;
    }
    
    /**
     * The model starts from Queries.none, so the list stays empty until a user is picked, and a
     * null selection puts back an empty filter. Because the listener is added to userSelector,
     * each call adds one more listener to that selector.
     */
    private OmeaObjectSetModel createFilteredModel(Selector userSelector) {
        final SimpleSetModel model
            = new SimpleSetModel(context(), Queries.none(pool()));
        userSelector.addObjectSelectionListener(
            new SelectedObjectListener() {
                public void selectedObjectChanged(Object previous, Object next) {
                    if (next == null) {
                        model.setEmptyFilter();
                    } else {
                        model.setFilter(
                            Queries.refAccess(pool(), "user", (OmeaObjectId) next));
                    }
                }
            }
        );
        return model;
    }
    
    private Selector createFilteredListSelector(final Selector userSelector) {
        OmeaObjectSetModel set = createFilteredModel(userSelector);
        // Rows are the filtered roles, sorted ascending by systemId, the same attribute the
        // content shows as the title.
        ObjectListModel list = new SetBasedListModel(set, attribute("systemId"),
                Comparators.default_ascending);
        ObjectContentModel<OmeaObjectId> content = createContent(false);
        CommonList jList = new CommonList(SwingModels.createList(list, content));
        jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] { content }));
        // List and content transfers are combined so the border and the error messages cover
        // loading of both the row set and the row titles.
        ObjectTransferModel allTransfers
            = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { list, content });
        JLabel header = new JLabel(lang("title"));
        header.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel top = Swing.borderHorizontal(
                2, null, header,
                Swing.toolBar(false, new Object[] { ActionBuilder.defaultRefreshAction(set) }));
        top.setPreferredSize(new Dimension(26, 26));
        ListSelector selector = new ListSelector(jList,
            Swing.borderVertical(
                2, top,
                new ObjectTransferBorder(new JScrollPane(jList), allTransfers), null),
                list, set);
        Messages.showTransferErrors(selector.getPane(), allTransfers);
        selector.setAutoSelectionEnabled(false);
        // The factory calls createForm on this object by name with Boolean.FALSE, so renaming
        // createForm or changing its parameter breaks creation only at run time.
        Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"), new Object[] { Boolean.FALSE });
        Action deleteAction = ActionBuilder.action_delete_selected(selector, environment(), actionLocale());
        Action createAction = ActionBuilder.action_create_form(
            selector, type(), environment(), formFactory,
            new OmeaObjectSetup() {
                // The new role's "user" reference is set to the user selected at creation time;
                // createAction is only enabled while a user is selected.
                public void performAction(OmeaObject object) throws OmeaException {
                    object.setReference("user", (OmeaObjectId) userSelector.getSelectedItem());
                }
            }, actionLocale());
        ActionBuilder.enableWhenItemSelected(userSelector, createAction);
        Object[] actions = { createAction, deleteAction };
        // The create and delete toolbar goes into the WEST slot of the header panel, which already
        // holds the title and the refresh toolbar.
        top.add(Swing.toolBar(false, actions), BorderLayout.WEST);
        return selector;
        
    }
    
    /**
     * Only the creation form exists; with assertions enabled, passing true fails. The role name is
     * picked from DesignerRoles.ALL, must not be null and may hold at most 20 characters.
     */
    public Form createForm(boolean edition) {
        assert !edition;
        StandardForm form = new StandardForm(new FlowFormLayout());
        form.addStringField("systemId", lang("name"),
            DataModels.createListModel(DesignerRoles.ALL), null, 2);
        form.addFieldValidator("systemId", FieldValidators.notNull());
        form.addFieldValidator("systemId", FieldValidators.maxChars(20));
        return form;
    }
    
    public Selector createSelectionPane(Selector userSelector) {
        return createFilteredListSelector(userSelector);
    }
    
    /**
     * Built once on first use by actionLocale() and shared by the create and delete actions.
     */
    private ActionLocale actionLocale = null;
    
    private ActionLocale actionLocale() {
        if (actionLocale == null)
            actionLocale = new DefaultActionLocale(type());
        return actionLocale;
    }
    
}
