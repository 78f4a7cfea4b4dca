/*
 * Builds editors that keep one form in step with one object of a BOLikeContext. FormEditorModule
 * moves values between the form and the context: load fills the form from the object, and store
 * writes the form into the object's editable copy. EntityEditor adds Save and Cancel buttons to a
 * module and listens to both the form and the context. Its flags decide when user edits count,
 * when its own commit is ignored, and when the form is reloaded. connectSelectorToEditor calls
 * stopEditing and then startEditing on each selection change, so pending edits are saved before
 * another item is shown.
 */
package palio.application.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import palio.application.gui.Borders;
import palio.application.gui.Swing;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;
import torn.util.ValidationException;
import torn.util.VetoException;

// Editors of the entity selected in a selector: a form showing its slots, saved into the shared local context;
// the form is loaded again when another commit through that context changes the entity.
public class Editors {

    // a titled form (with an optional pane below it) editing the slots of an object that have fields
    public static class FormEditorModule {
        private final String title;
        private final BOLikeContext context;
        private final Form form;
        private final Component extraPane;

        FormEditorModule(String title, BOLikeContext context, Form form, Component extraPane) {
            this.title = title;
            this.context = context;
            this.form = form;
            this.extraPane = extraPane;
        }

        void load(OmeaObjectId id) throws OmeaException {
            DataTransfer.importDataFromObject(form, context.get(id));
            // The ID field is set from the pool key only when the form has an "ID" field and the
            // id is a SimplePool.Id. For other ids, the field keeps whatever the import put there.
            if (form.getFields().contains("ID") && id instanceof SimplePool.Id)
                form.setField("ID", String.valueOf(((SimplePool.Id) id).getKey()));
        }

        /**
         * Sets every field of the form to null. It is used when nothing is selected or when
         * loading fails.
         */
        void clear() {
            for (Object field : form.getFields())
                form.setField(field, null);
        }

        /**
         * Only writes the form into the context's editable copy. The caller must commit or cancel
         * the context's changes afterwards.
         */
        void store(OmeaObjectId id) throws OmeaException {
            DataTransfer.exportDataToObject(context.getEditable(id), form);
        }
    }

    public static FormEditorModule createFormEditorModule(String title, BOLikeContext context, Form form) {
        return new FormEditorModule(title, context, form, null);
    }

    public static FormEditorModule createFormEditorModule(String title, BOLikeContext context, Form form, Component extraPane) {
        return new FormEditorModule(title, context, form, extraPane);
    }

    public static Editor createDefaultEntityEditor(BOLikeContext context, Selector selector, FormEditorModule module) {
        // The empty array gives a button bar with only Save and Cancel.
        return createDefaultEntityEditor(context, selector, module, new Action[0]);
    }

    // starts on the selector's selected item; the extra actions get buttons beside Save and Cancel
    public static Editor createDefaultEntityEditor(BOLikeContext context, Selector selector,
            FormEditorModule module, Action[] extraActions) {
        EntityEditor editor = new EntityEditor(context, selector, module, extraActions);
        // A null or non-id selection leaves the form cleared.
        editor.startEditing(selector.getSelectedItem());
        return editor;
    }

    // the editor saves the changes of the item left and starts on the item selected (an entity editor whose changes
    // could not be saved keeps them, and selects their item again)
    public static void connectSelectorToEditor(final Editor editor, Selector selector) {
        // stopEditing saves pending edits first. If that save fails, modified stays true, and
        // startEditing then keeps the edits and puts the selection back.
        selector.addObjectSelectionListener((previous, next) -> {
            editor.stopEditing();
            editor.startEditing(next);
        });
    }

    private static class EntityEditor implements Editor, FormListener, EditableContextListener {
        private final BOLikeContext context;
        private final Selector selector;
        private final FormEditorModule module;
        private final JPanel pane;
        private final Action save = new AbstractAction(CommonsLanguage.getText("generics.save")) {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        };
        private final Action cancel = new AbstractAction(CommonsLanguage.getText("generics.cancel")) {
            public void actionPerformed(ActionEvent e) {
                cancelEditing();
            }
        };
        /**
         * This is null when nothing is selected or when loading failed. While it is null,
         * dataChanged ignores edits.
         */
        private OmeaObjectId item;
        /**
         * User edits set this flag. Only load and a successful save clear it.
         */
        private boolean modified;
        /**
         * This flag is true while the form is filled by code, so dataChanged does not count that
         * filling as an edit.
         */
        private boolean loading;
        /**
         * This flag is true during this editor's own store and commit, so objectChanged does not
         * mark the item stale and reload it.
         */
        private boolean saving;
        // the item was changed in the context, not by Save, since it was loaded
        private boolean stale;
        // the selector is being set back to the item whose edits could not be saved
        private boolean restoring;

        EntityEditor(BOLikeContext context, Selector selector, FormEditorModule module, Action[] extraActions) {
            this.context = context;
            this.selector = selector;
            this.module = module;
            module.form.addFormListener(this);
            context.addEditableContextListener(this);
            JPanel content = new JPanel(new BorderLayout(0, 4));
            content.add(module.form.getPane(), BorderLayout.NORTH);
            if (module.extraPane != null)
                content.add(module.extraPane, BorderLayout.CENTER);
            content.setBorder(new TitledBorder(module.title));
            // The buttons are laid out as the extra actions first, then Save, then Cancel.
            Object[] buttons = new Object[extraActions.length + 2];
            System.arraycopy(extraActions, 0, buttons, 0, extraActions.length);
            buttons[extraActions.length] = save;
            buttons[extraActions.length + 1] = cancel;
            ButtonPane buttonBar = GUIUtils.createButtonBar(true, buttons);
            pane = Swing.borderVertical(4, null, content, buttonBar);
            pane.setBorder(Borders.empty4Pixels);
            // modified is false here, so Save and Cancel start disabled.
            update();
        }

        public Component getPane() {
            return pane;
        }

        // edits that could not be saved stay, and their item is selected again
        public void startEditing(Object next) {
            // Once stopEditing has run, modified still being true means the save failed. The
            // selection is put back later, after the selector finishes its current change. The
            // restoring check stops a second restore when that setSelectedItem fires this listener
            // again.
            if (modified) {
                if (!restoring)
                    SwingUtilities.invokeLater(this::restoreSelection);
                return;
            }
            // Any item that is not an OmeaObjectId is treated as no selection.
            item = next instanceof OmeaObjectId ? (OmeaObjectId) next : null;
            load();
        }

        public void stopEditing() {
            if (modified && !restoring)
                save();
        }

        private void restoreSelection() {
            restoring = true;
            try {
                // This triggers the selection listener again. stopEditing skips saving because
                // restoring is true, and startEditing returns because modified is true.
                selector.setSelectedItem(item);
            } catch (VetoException e) {
            } finally {
                restoring = false;
            }
        }

        public void cancelEditing() {
            // The form is reloaded from the context. Only the form's edits are lost, because
            // nothing was stored yet.
            load();
        }

        private void load() {
            loading = true;
            // A reload shows the current state of the item, so an earlier outside change no longer
            // needs a reload.
            stale = false;
            try {
                if (item != null)
                    module.load(item);
                else
                    module.clear();
            } catch (OmeaException e) {
                // Dropping the item stops later edits from being tracked against an object that
                // could not be read.
                item = null;
                module.clear();
                Messages.showErrorMessage(e);
            } finally {
                loading = false;
            }
            // This is cleared even after a failed load, so a failed item never blocks the
            // selection.
            modified = false;
            update();
        }

        private void save() {
            try {
                module.form.validateContents();
            } catch (ValidationException e) {
                Messages.showErrorMessage(e);
                // modified stays true, so the edits remain in the form and a selection change
                // returns to this item.
                return;
            }
            saving = true;
            try {
                module.store(item);
                context.commitChanges();
                modified = false;
                update();
            } catch (OmeaException e) {
                // The context's changes are discarded, but the form keeps the edits and modified
                // stays true, so the user can try again.
                context.cancelChanges();
                Messages.showErrorMessage(e);
            } finally {
                saving = false;
            }
        }

        private void update() {
            save.setEnabled(modified);
            cancel.setEnabled(modified);
        }

        public void fieldAdded(FormEvent e) {
        }

        public void dataChanged(FormEvent e) {
            // Only user edits made after an item has loaded enable Save and Cancel.
            if (e.isUserAction() && !loading && item != null) {
                modified = true;
                update();
            }
        }

        public void objectChanged(EditableContext c, OmeaObjectId id) {
            // This only marks the item. The reload waits for the commit, in changesCommited.
            if (!saving && id.equals(item))
                stale = true;
        }

        // the item changed (and not deleted) is shown anew
        public void changesCommited(EditableContext c) {
            try {
                if (stale && c.get(item, false) != null)
                    load();
            } catch (OmeaException e) {
                Messages.showErrorMessage(e);
            }
        }

        public void changesCanceled(EditableContext c) {
            // Canceled changes never reached the item, so no reload is needed.
            stale = false;
        }

        public void stateChanged(EditableContext c) {
        }

        public void errorOccured(EditableContext c, OmeaException e) {
        }
    }
}
