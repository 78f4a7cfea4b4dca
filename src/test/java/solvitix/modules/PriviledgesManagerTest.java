/*
 * Runs the privileges manager module against a fresh server fixture, logged on as one user for
 * each test. The first test creates a privilege and shows that an empty name keeps the selection
 * on the edited row. It then renames the privilege, adds and removes page pairs through the page
 * list's toolbar, and deletes the privilege with its pairs. The second test uses Navigation to
 * open the roles manager and the page manager on given items, then sets a default page. Each step
 * waits on the demo data on the server or on the Swing state, because the module works
 * asynchronously.
 */
package solvitix.modules;

import static org.junit.Assert.*;
import static solvitix.modules.ModuleFixture.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.application.util.CommonsLanguage;
import solvitix.main.Navigation;
import solvitix.project.Session;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.std.ObjectData;

public class PriviledgesManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();
    private Session session;

    @Before
    public void logOn() throws Exception {
        session = SessionFixture.logOn(server, "anna", "anna");
    }

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    /**
     * A pair counts as present when the "pages privs" pool of the demo data holds an object for
     * these page and privilege keys.
     */
    private boolean paired(long page, long priv) throws Exception {
        return server.demo().get(pair("pages privs", page, priv), false) != null;
    }

    @Test
    public void privilegesAreCreatedEditedPairedAndDeletedWithTheirPairs() throws Exception {
        Container pane = open(session, "PRIVILEDGES_MANAGER");
        perform(pane, Language.getText("actions.creation"), false);
        fill("type", id("types", 3L), "name", "Editors", "code", "portal.editors");
        assertEquals(id("types", 3L), ((ObjectData) waitFor(() -> named(server, "privs", "Editors"))).getReference("type"));

        JTable table = edt(() -> all(pane, JTable.class).get(0));
        select(table, 1L);
        // a name left empty does not validate: selecting another privilege keeps the edit and selects its privilege again
        int row = edt(() -> {
            all(pane, JTextField.class).get(1).setText("");
            // Picks the other of the first two rows: 1 when row 0 is selected, otherwise 0.
            int other = table.getSelectedRow() == 0 ? 1 : 0;
            // The selection change is queued so that it runs after this task returns; the failed
            // validation then shows the dialog that answer("OK") dismisses.
            SwingUtilities.invokeLater(() -> table.setRowSelectionInterval(other, other));
            // This row is captured before the queued change, and the later wait expects the
            // selection to come back to it.
            return table.getSelectedRow();
        });
        answer("OK");
        waitFor(() -> edt(() -> table.getSelectedRow() == row));
        assertEquals("", edt(() -> all(pane, JTextField.class).get(1).getText()));
        edt(() -> {
            all(pane, JTextField.class).get(1).setText("Members only");
            return SessionFixture.click(pane, "Save");
        });
        waitFor(() -> named(server, "privs", "Members only"));

        JList pages = edt(() -> all(pane, JList.class).get(0));
        // The edited privilege starts with one paired page, so the list must load that entry
        // before a page is added.
        waitFor(() -> edt(() -> pages.getModel().getSize() == 1));
        perform(bar(pages), Language.getText("generics.add"), true);
        JDialog dialog = dialog(JOptionPane.class);
        JList choice = edt(() -> all(dialog, JList.class).get(0));
        select(choice, id("pages", 1L));
        edt(() -> SessionFixture.click(dialog, "OK"));
        // Page 1 chosen in the dialog becomes paired with privilege 1, the one renamed above.
        waitFor(() -> paired(1, 1));
        // Page 2 is the page that was already paired; deleting it removes the pair 2:1.
        select(pages, id("pages", 2L));
        perform(bar(pages), CommonsLanguage.getText("generics.delete"), false);
        waitFor(() -> !paired(2, 1));

        select(table, "Members only");
        perform(pane, Language.getText("actions.deletion"), true);
        answer("Yes");
        waitFor(() -> named(server, "privs", "Members only") == null);
        // Deleting the privilege also removes its page pair and its "privs roles" pair with role
        // 1.
        assertFalse(paired(1, 1));
        assertNull(server.demo().get(pair("privs roles", 1, 1), false));
    }

    @Test
    public void navigationOpensTheRolesModuleWithTheRolesPrivilegesAndThePagesModule() throws Exception {
        edt(() -> {
            // Navigation shows role 1, and the roles manager then lists that role's single
            // privilege, privilege 1.
            Navigation.showItem(session, id("roles", 1L));
            return null;
        });
        Container roles = open(session, "ROLES_MANAGER");
        waitFor(() -> edt(() -> {
            JList privs = all(roles, JList.class).get(0);
            return privs.getModel().getSize() == 1 && privs.getModel().getElementAt(0).equals(id("privs", 1L));
        }));
        edt(() -> {
            Navigation.showItem(session, id("pages", 2L));
            return null;
        });
        Container pages = open(session, "PAGE_MANAGER");
        JTable table = edt(() -> all(pages, JTable.class).get(0));
        // Navigation to page 2 is done once the page manager selects a row whose first column
        // holds key 2.
        waitFor(() -> edt(() -> table.getSelectedRow() >= 0 && table.getValueAt(table.getSelectedRow(), 0).equals(2L)));
        perform(pages, Language.getText("pages.set-as-default-page"), true);
        answer("OK");
        // After confirmation, the session reports page 2 as its default page.
        assertEquals(2L, (long) session.getDefaultPageId());
    }
}
