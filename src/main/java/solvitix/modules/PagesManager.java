/*
 * Shows all pages of the session's environment in a table selector, topped by a small bar with the
 * edit and set-as-default actions and a refresh of the page list. The selection listener points
 * both actions at the selected page. Edit is disabled until a page is selected, and setAsDefault
 * receives the selection, including null, as its item. showItem selects a page through the base
 * class's timed retry, since the table may not list it yet.
 */
package solvitix.modules;

import java.awt.Container;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.types.palio.Pages;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;

import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Navigable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;

// The pages module: the pages of the instance in a table; edit a page, make it the default page.
public class PagesManager extends Module implements Navigable {
    private final Selector selector;
    private final Container pane;

    public PagesManager(Session session) {
        super(session, "PAGE_MANAGER", Language.getText("pages.module-title"));
        PalioEnvironment env = session.palio();
        selector = GenericComponents.createPalioTableSelector(env, env.pages.all(), true, false);
        final Pages.EditPageAction edit = env.pages.new EditPageAction(selector.getPane());
        edit.putValue("Name", CommonsLanguage.getText("generics.edit") + "...");
        edit.setEnabled(false);
        final Pages.SetAsDefaultPage setAsDefault = env.pages.new SetAsDefaultPage();
        setAsDefault.putValue("Name", Language.getText("pages.set-as-default-page"));
        setAsDefault.putValue("ShortDescription", Language.getText("pages.set-as-default-page"));
        setAsDefault.setItem(null);
        selector.addObjectSelectionListener((previous, next) -> {
            // When the selection clears, edit keeps its last page but is disabled.
            if (next != null)
                edit.setItem((OmeaObjectId) next);
            edit.setEnabled(next != null);
            setAsDefault.setItem((OmeaObjectId) next);
        });
        pane = MenuFactory.appendSmallTopMenu(selector, Language.getText("pages.module-title"),
                new Object[] {edit, setAsDefault}, new Object[] {ActionBuilder.defaultRefreshAction(env.pages.all())}).getPane();
    }

    public Container createContentPane() {
        return pane;
    }

    public void requestFocus() {
        selector.getControl().requestFocus();
    }

    public void showItem(Object item) {
        // Retries for up to 5 seconds while the table loads.
        select(new Selector[] {selector}, new Object[] {item});
    }
}
