/*
 * One role selector, built as a field, is shared by the list, the editor and showItem. The table
 * selector receives createRoleForm as its form factory. The editor under it takes a second form
 * from that method, together with a pair editor given "privs roles", "priv" and "role". Edits go
 * through the Palio environment's shared local context.
 */
package solvitix.modules;

import java.awt.Container;

import solvitix.gui.GenericComponents;
import solvitix.gui.editor.DefaultPairEditor;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.util.CommonsLanguage;
import palio.application.util.Navigable;

import torn.dynamic.Factory;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.Selector;

// The roles module: the roles in a table with create and delete; a role's properties and its privileges.
public class RolesManager extends Module implements Navigable {
    /**
     * runs after Module's constructor has set session, so session.palio() is already available
     * here
     */
    private final Selector roleSelector = GenericComponents.createPalioTableSelectionPane(session.palio(),
            Language.getText("roles.module-title"), session.palio().roles.all(), (Factory) this::createRoleForm, null, null, null);

    public RolesManager(Session session) {
        super(session, "ROLES_MANAGER", Language.getText("roles.module-title"));
    }

    public Container createContentPane() {
        Editor editor = Editors.createDefaultEntityEditor(session.palio().sharedLocalContext(), roleSelector,
                Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), session.palio().sharedLocalContext(),
                        createRoleForm(), new DefaultPairEditor(Language.getText("roles.privs"), session.palio(),
                                "privs roles", "priv", "role", roleSelector).getPane()));
        return GenericComponents.createSelectorEditorPane(roleSelector, editor, 0.4f);
    }

    private Form createRoleForm() {
        StandardForm form = new StandardForm();
        Shared.addNameAndCodeFields(form);
        form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 0);
        form.addFieldValidator("description", FieldValidators.maxChars(1000));
        return form;
    }

    /**
     * called when the tab becomes selected, so the keyboard goes straight to the role table
     */
    public void requestFocus() {
        roleSelector.getControl().requestFocus();
    }

    public void showItem(Object item) {
        // the role is selected once the table holds it, which may be only after its rows have
        // loaded
        select(new Selector[] {roleSelector}, new Object[] {item});
    }
}
