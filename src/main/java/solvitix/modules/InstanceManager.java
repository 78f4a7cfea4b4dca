/*
 * createContentPane builds its tabs from the session's Palio environment and from its two
 * versioner environments. The designer user list drives the roles pane and the types pane beside
 * it, which take it as their selector, and each version list drives a file pane the same way.
 * listSelector wraps a list model, a content model and a set model in a Swing list selector, and
 * both kinds of list use it. createDesignerUser collects the user's fields in a dialog and hands
 * them to the session.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import solvitix.gui.MenuFactory;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.versioner.VersionerEnvironment;
import solvitix.util.Language;

import palio.application.gui.CommonList;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.Property;
import torn.util.ResourceManager;

// The instance module: global parameters; designer users with their roles and types; the version files of
// each version (and of each source version, which can only be executed and downloaded).
public class InstanceManager extends Module {
    public InstanceManager(Session session) {
        super(session, "INSTANCE_MANAGER", Language.getText("instance.module-title"));
    }

    public Container createContentPane() {
        PalioEnvironment env = session.palio();
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Language.getText("globals.title"), env.globals.createSelectionPane().getPane());

        // the order and the labels come from the designer users' own list and cached content,
        // while the set of all users backs the selection
        Selector users = listSelector(env.designerUsers.getList(), env.designerUsers.cachedContentForList(), env.designerUsers.all());
        Action create = new ExtendedAction(Language.getText("designer-users.create"),
                new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/plus.gif"))) {
            public void actionPerformed(ActionEvent e) {
                createDesignerUser();
            }
        };
        // the user list sits on the left with its create and refresh bar; its selection feeds both
        // the roles pane and the types pane on the right
        tabs.addTab(Language.getText("designer-users.title"), Swing.splitHorizontal(
                MenuFactory.appendSmallTopMenu(users, Language.getText("designer-users.title"), new Object[] {create},
                        new Object[] {ActionBuilder.defaultRefreshAction(env.designerUsers.all())}).getPane(),
                Swing.splitVertical(env.designerRoles.createSelectionPane(users).getPane(),
                        env.types.createSelectorForDesignerUsers(users).getPane())));

        // called twice, for the versioner and for its source environment, so each tab gets its own
        // set, content model and selector
        tabs.addTab(Language.getText("versions.title"), versions(session.versioner()));
        tabs.addTab(Language.getText("versions.source-title"), versions(session.versionerSource()));
        return tabs;
    }

    // the versions beside the version files of the selected one
    private Component versions(VersionerEnvironment env) {
        OmeaPool pool = env.pool("versions");
        // the set holds the objects of the versions pool in the environment's context; the refresh
        // action below is built on this same set
        SimpleSetModel set = new SimpleSetModel(env.context(), Queries.all(pool));
        OmeaContentModel content = new OmeaContentModel(set, env.context());
        // the title slot is each version's name attribute, and the list sorts ascending by it
        content.add("title", OmeaFunctions.attribute(pool, "name"));
        Selector versions = listSelector(new SetBasedListModel(set, (ObjectFunctionModel) content.extractSlot("title"),
                Comparators.default_ascending), content, set);
        return Swing.splitHorizontal(
                MenuFactory.appendSmallTopMenu(versions, Language.getText("versions.title"), null,
                        new Object[] {ActionBuilder.defaultRefreshAction(set)}).getPane(),
                env.files.createSelectionPane(versions).getPane());
    }

    private static Selector listSelector(ObjectListModel list, ObjectContentModel content, ObjectSetModel set) {
        // the same content model supplies both the list's values and its cell rendering
        CommonList jList = new CommonList(SwingModels.createList(list, content));
        jList.setCellRenderer(SwingModels.createListRenderer(content));
        return new ListSelector(jList, new JScrollPane(jList), list, set);
    }

    private void createDesignerUser() {
        StandardForm form = new StandardForm();
        form.addStringField("login", Language.getText("designer-users.login"));
        form.addStringField("firstName", Language.getText("designer-users.firstName"));
        form.addStringField("lastName", Language.getText("designer-users.lastName"));
        form.addStringField("password", Language.getText("designer-users.password"));
        form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 4, 0);
        form.addFieldValidator("login", FieldValidators.notNull());
        // the dialog reopens with the same form after each failure, until a creation succeeds or
        // the user cancels
        while (JOptionPane.showConfirmDialog(getFrame(), form.getPane(), Language.getText("designer-users.create"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                // login is the only field with a validator, so a missing login fails here before
                // anything reaches the session
                form.validateContents();
                session.createDesignerUser((String) form.getField("login"), (String) form.getField("firstName"),
                        (String) form.getField("lastName"), (String) form.getField("password"), (String) form.getField("description"));
                // success leaves the loop; any exception, from validation or from the session, is
                // shown and the dialog opens again
                return;
            } catch (Exception e) {
                Messages.showErrorMessage(e);
            }
        }
    }
}
