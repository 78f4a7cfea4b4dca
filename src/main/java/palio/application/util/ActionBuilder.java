package palio.application.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import palio.application.gui.StandardFormFrame;
import palio.application.session.OmeaEnvironment;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

// The actions that lists of items share: refresh, create, edit and delete, and actions on the selected item.
public class ActionBuilder {

    // the work done when a form is accepted
    public interface Transaction {
        void perform() throws OmeaException;
    }

    // An action with a name, an icon and the work to do.
    private static Action action(String name, String iconPath, final Runnable work) {
        return new ExtendedAction(name,
                new Property("SmallIcon", ResourceManager.getIcon(iconPath)),
                new Property("MenuItemIcon", ResourceManager.getIcon(iconPath))) {
            public void actionPerformed(ActionEvent e) {
                work.run();
            }
        };
    }

    public static Action defaultRefreshAction(final ObjectSetModel set) {
        return action(CommonsLanguage.getText("generics.refresh"), "cool/refresh.gif", () -> set.refresh());
    }

    // The action is enabled while the selector has a selected item.
    public static void enableWhenItemSelected(Selector selector, final Action action) {
        action.setEnabled(selector.getSelectedItem() != null);
        selector.addObjectSelectionListener((previous, next) -> action.setEnabled(next != null));
    }

    // Runs the function with the selected item.
    public static Action action_generic(String name, String iconPath, final Selector selector, final Function invocation) {
        Action action = action(name, iconPath, () -> {
            Object item = selector.getSelectedItem();
            if (item != null)
                invocation.invoke(item);
        });
        enableWhenItemSelected(selector, action);
        return action;
    }

    public static Action action_generic(String name, String iconPath, final Function invocation) {
        return action(name, iconPath, () -> invocation.invoke());
    }

    // Creation done by the function (it usually shows a window of its own).
    public static Action action_create(Selector selector, final Function createImpl, ActionLocale locale) {
        return action(locale.creation(), "cool/plus.gif", () -> createImpl.invoke());
    }

    // Creation in a window made once by the factory and shown again on each use.
    public static Action action_create_frame(Selector selector, Factory frameFactory, ActionLocale locale) {
        final WindowPopupProxy proxy = WindowPopupManager.reuseOneWindow(frameFactory);
        return action(locale.creation(), "cool/plus.gif", () -> proxy.popupWindow());
    }

    public static Action action_create_form(Selector selector, String itemType, OmeaEnvironment environment, Factory formFactory, ActionLocale locale) {
        return action_create_form(selector, itemType, environment, formFactory, null, null, locale);
    }

    public static Action action_create_form(Selector selector, String itemType, OmeaEnvironment environment, Factory formFactory, OmeaObjectSetup setup, ActionLocale locale) {
        return action_create_form(selector, itemType, environment, formFactory, setup, null, locale);
    }

    // Shows the form made by the factory; on OK a new item of the pool itemType gets the form's values, the
    // setups run, and the item is committed and selected.
    public static Action action_create_form(final Selector selector, final String itemType, final OmeaEnvironment environment,
            final Factory formFactory, final OmeaObjectSetup setup, final FormSetup formSetup, final ActionLocale locale) {
        return action(locale.creation(), "cool/plus.gif", () -> {
            final Form form = (Form) formFactory.createObject();
            showForm(selector.getPane(), locale.creation(), form, () -> {
                BOLikeContext context = environment.sharedLocalContext();
                try {
                    OmeaObject object = context.newTransitoryObject(Queries.all(environment.pool(itemType)));
                    object.makePermanent();
                    DataTransfer.exportDataToObject(object, form);
                    if (setup != null)
                        setup.performAction(object);
                    if (formSetup != null)
                        formSetup.performAction(object, form);
                    context.commitChanges();
                    select(selector, object.getId());
                } catch (OmeaException e) {
                    context.cancelChanges();
                    throw e;
                }
            });
        });
    }

    // Shows the form made by the factory with the selected item's values; on OK the item gets the new values.
    public static Action action_edit_form(final Selector selector, String itemType, final OmeaEnvironment environment,
            final Factory formFactory, final ActionLocale locale) {
        Action action = action(locale.edition(), "small/options.gif", () -> {
            final OmeaObjectId id = (OmeaObjectId) selector.getSelectedItem();
            if (id == null)
                return;
            final BOLikeContext context = environment.sharedLocalContext();
            final Form form = (Form) formFactory.createObject();
            try {
                DataTransfer.importDataFromObject(form, context.get(id));
            } catch (OmeaException e) {
                Messages.showErrorMessage(e);
                return;
            }
            showForm(selector.getPane(), locale.edition(), form, () -> {
                try {
                    DataTransfer.exportDataToObject(context.getEditable(id), form);
                    context.commitChanges();
                } catch (OmeaException e) {
                    context.cancelChanges();
                    throw e;
                }
            });
        });
        enableWhenItemSelected(selector, action);
        return action;
    }

    // Deletes the selected items after the user confirms.
    public static Action action_delete_selected(final Selector selector, final OmeaEnvironment environment, final ActionLocale locale) {
        Action action = action(locale.deletion(), "cool/minus.gif", () -> {
            Collection items = selector.getSelectedItems();
            if (items.isEmpty() || !Messages.confirm(selector.getPane(), locale.deletionConfirmation()))
                return;
            BOLikeContext context = environment.sharedLocalContext();
            try {
                for (Object id : items)
                    context.getEditable((OmeaObjectId) id).makeTransitory();
                context.commitChanges();
            } catch (OmeaException e) {
                context.cancelChanges();
                Messages.showErrorMessage(e);
            }
        });
        enableWhenItemSelected(selector, action);
        return action;
    }

    // Deletion done by the function, given the selected item, after the user confirms.
    public static Action action_delete(final Selector selector, final Function deleteImpl, final ActionLocale locale) {
        Action action = action(locale.deletion(), "cool/minus.gif", () -> {
            Object item = selector.getSelectedItem();
            if (item != null && Messages.confirm(selector.getPane(), locale.deletionConfirmation()))
                deleteImpl.invoke(item);
        });
        enableWhenItemSelected(selector, action);
        return action;
    }

    // Shows the form in a frame that disables its parent's frame (the form's "..." pickers stay usable); OK
    // validates the form and does the work, whose error keeps the frame open.
    public static void showForm(final Component parent, String title, final Form form, final Transaction transaction) {
        new StandardFormFrame(title, 50) {
            {
                setModal(true);
                setParentFrameFromComponent(parent);
                setupFrame();
                pack();
                GUIUtils.centerOn(this, parent);
            }

            protected Form createForm() {
                return form;
            }

            protected boolean performAction() {
                try {
                    transaction.perform();
                    return true;
                } catch (OmeaException e) {
                    Messages.showErrorMessage(e);
                    return false;
                }
            }

            public void close() {
                dispose();
            }
        }.setVisible(true);
    }

    // The new item shows in the selector's list once its set is refreshed after the commit.
    private static void select(final Selector selector, final OmeaObjectId id) {
        SwingUtilities.invokeLater(() -> {
            try {
                selector.setSelectedItem(id);
            } catch (VetoException e) {
                // the selector keeps its selection
            }
        });
    }
}
