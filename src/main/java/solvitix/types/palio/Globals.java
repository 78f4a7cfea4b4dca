/*
 * Manages global settings that each have a name key, a value, a default value and a description,
 * shown in a table of all globals with create, delete and edit actions. Creation goes through
 * create_form, whose handler pops up one reused modal CreateParameterFrame; that frame creates an
 * object keyed by the entered name in the shared local context, copies the form into it, commits
 * and selects it. Editing builds the form reflectively with createForm(true), which leaves out the
 * name field, so the key cannot be edited. Create, delete and edit share one lazily created
 * actionLocale.
 */
package solvitix.types.palio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import solvitix.util.DefaultActionLocale;

import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Function;
import torn.util.VetoException;

public class Globals extends PalioType {
    
    public Globals(PalioEnvironment env) {
        super(env, "globals");
    }
    
    /**
     * The content keys here are the column ids the table configuration refers to, so renaming one
     * requires renaming the other.
     */
    public DefaultContentModel<OmeaObjectId> createContent(boolean internal) {
        DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
        content.add("name", key());
        content.add("value", attribute("value"));
        content.add("default_value", attribute("default_value"));
        content.add("description", attribute("description"));
        return content;
    }
    
    public DefaultPresentation<OmeaObjectId> createPresentation(boolean internal) {
        return null;
    }

    private Selector createFilteredListSelector() {
        // Unlike the filtered selectors, this set holds every global, queried from the whole pool.
        OmeaObjectSetModel set = new SimpleSetModel(context(), Queries.all(pool()));
        ObjectListModel list = new SetBasedListModel(set, key(), 
            Comparators.default_ascending);
        
        ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[]{
            new ColumnsConfiguration.Column("name", CommonsLanguage.getText("generics.name")),
            new ColumnsConfiguration.Column("value", CommonsLanguage.getText("generics.value")),
            new ColumnsConfiguration.Column("default_value", CommonsLanguage.getText("generics.default_value")),
            new ColumnsConfiguration.Column("description", CommonsLanguage.getText("generics.description"))
        });        
        
        CommonTable jTable = new CommonTable(list, cachedContentForList(), columns);
        ObjectTransferModel allTransfers
            = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {list, cachedContentForList()});
        JLabel header = new JLabel(lang("title"));
        header.setHorizontalAlignment(SwingConstants.CENTER);
        JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, 
                new Object[] { ActionBuilder.defaultRefreshAction(set) }));
        top.setPreferredSize(new Dimension(26, 26));
        TableSelector selector = new TableSelector(jTable,
            Swing.borderVertical(
                2, top, new ObjectTransferBorder(new JScrollPane(jTable), allTransfers), 
                null),
                list, set);
        Messages.showTransferErrors(selector.getPane(), allTransfers);
        selector.setAutoSelectionEnabled(false);
        
        Action deleteAction = ActionBuilder.action_delete_selected(
            selector, environment(), actionLocale());

        // Creation does not use the generic form action because the new object's key has to come
        // from the name typed into the form.
        Action createAction = ActionBuilder.action_create(selector, create_form(selector), actionLocale());

        // The form factory calls createForm on this object by name with Boolean.TRUE, so renaming
        // createForm breaks editing only at run time.
        Action editAction = ActionBuilder.action_edit_form(
            selector, type(), environment(),
            Dynamic.factory(new MethodInvocation(this, "createForm"), 
            new Object[]{ Boolean.TRUE}), actionLocale());

        Object[] actions = { createAction, deleteAction, editAction };
        top.add(Swing.toolBar(false, actions), BorderLayout.WEST);

        return selector;
    }
    
    @SuppressWarnings("unchecked")
    public Form createForm(boolean edition) {
        StandardForm form = new StandardForm(new FlowFormLayout());
        if (!edition) {
            FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), 
                true, 50);
            form.nextLine();
        }
        FormUtils.addStringField(form, "value", CommonsLanguage.getText("generics.value"), 
            false, 200);
        form.nextLine();
        FormUtils.addStringField(form, "default_value", CommonsLanguage.getText("generics.default_value"), 
            false, 200);
        form.nextLine();
        FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), 
            false, 500);
        form.nextLine();
        return form;
    }
    
    public Selector createSelectionPane() {
        return createFilteredListSelector();
    }
    
    private ActionLocale actionLocale = null;
    
    private ActionLocale actionLocale() {
        if (actionLocale == null)
            actionLocale = new DefaultActionLocale(type());
        return actionLocale;
    }
    
    /**
     * Handler is the action's zero-argument function and also the factory reuseOneWindow uses;
     * invoke pops up the window, and createObject builds a CreateParameterFrame for it.
     */
    public Function create_form(Selector selector) {
        class Handler extends Function implements Factory {
            final WindowPopupProxy popupProxy = WindowPopupManager.reuseOneWindow(this);
            
            public Handler() {
                super(0);
            }
            
            public Object invoke() {
                popupProxy.popupWindow();
                return null;
            }
            
            public Object createObject() {
                return new CreateParameterFrame(selector.getPane(), selector);
            }
        }
        return new Handler();
    }

    /**
     * Modal creation dialog for one global. It keeps the selector so the committed object can be
     * selected afterwards.
     */
    private class CreateParameterFrame extends StandardFormFrame {

        private final Selector selector;
        private final Form form;

        public CreateParameterFrame(Component parent, Selector selector) {
            super(Globals.this.actionLocale().creation(), 75);
            this.selector = selector;
            // The form is created once here and handed back through the createForm hook, so
            // getForm in performAction reads this same form.
            this.form = Globals.this.createForm(false);
            setModal(true);
            setParentFrameFromComponent(parent);
            setupFrame();
            pack();
            // When the pane sits inside a scroll viewport, the dialog is centered on the viewport
            // rather than on the pane.
            if (parent.getParent() instanceof JViewport)
                parent = parent.getParent();
            GUIUtils.centerOn(this, parent);
        }

        protected Form createForm() {
            return form;
        }

        protected boolean performAction() {
            try {
                // The entered name becomes the object id, and the new transitory object is queried
                // as that exact id before it is made permanent and filled from the form.
                String name = (String)getForm().getField("name");
                OmeaObject newObject = environment()
                    .sharedLocalContext().newTransitoryObject(Queries.is(pool().getObjectId(name)));
                newObject.makePermanent();
                DataTransfer.exportDataToObject(newObject, getForm());
                // Commit runs on the shared local context, and on OmeaException cancelChanges
                // discards every pending change in that context, not only this object.
                environment().sharedLocalContext().commitChanges();
                // The dialog closes before the selection moves. A vetoed selection is ignored, so
                // a committed creation still returns true.
                close();
                try {
                    selector.setSelectedItem(newObject.getId());
                } catch (VetoException ex) {}
                return true;
            } catch (OmeaException ex) {
                environment().sharedLocalContext().cancelChanges();
                Messages.showErrorMessage(ex);
                return false;
            }
        }
    }
}
