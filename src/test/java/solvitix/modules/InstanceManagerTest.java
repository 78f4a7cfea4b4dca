/*
 * Exercises the instance manager module as user anna on the demo data: global parameters, designer
 * users' roles and types, and version files. Each action is run from the toolbar of a table, list
 * or tree, which is found by its index among the pane's components of that type. A dialog is then
 * filled or answered, and the test polls the demo context or the versioner until the change is
 * stored. A session and the module's pane are opened before each test, and all sessions are closed
 * after it.
 */
package solvitix.modules;

import static org.junit.Assert.*;
import static solvitix.modules.ModuleFixture.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Container;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import palio.services.versioner.VersionerMetaData;
import solvitix.project.Session;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ChangeSet;

public class InstanceManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();
    private Session session;
    private Container pane;

    @Before
    public void logOn() throws Exception {
        session = SessionFixture.logOn(server, "anna", "anna");
        pane = open(session, "INSTANCE_MANAGER");
    }

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    private OmeaObject row(OmeaObjectId id) throws Exception {
        return server.demo().get(id, false);
    }

    private Object global(String name) throws Exception {
        OmeaObject global = row(id("globals", name));
        // A deleted global gives null instead of failing, so a missing row reads as no value.
        return global == null ? null : global.getAttribute("value");
    }

    private <T> T component(Class<T> type, int index) throws Exception {
        // Components are looked up on the event thread; the raw Class cast lets the generic all
        // accept any type.
        return edt(() -> (T) all(pane, (Class) type).get(index));
    }

    @Test
    public void globalParametersAreCreatedAndEdited() throws Exception {
        JTable globals = component(JTable.class, 0);
        perform(bar(globals), Language.getText("actions.creation"), false);
        fill("name", "site.lang", "value", "en");
        // The change is stored after the form closes, so the test polls the demo context for the
        // new value.
        waitFor(() -> "en".equals(global("site.lang")));
        select(globals, "mail.host");
        perform(bar(globals), Language.getText("actions.edition"), false);
        fill("value", "smtp.example.com");
        waitFor(() -> "smtp.example.com".equals(global("mail.host")));
    }

    @Test
    public void aDesignerUserGetsAndLosesRolesAndTypes() throws Exception {
        JList users = component(JList.class, 0), roles = component(JList.class, 1);
        select(users, id("designer-users", 1L));
        // User 1 starts with two roles; creating one must add a row keyed 4 that references this
        // user.
        waitFor(() -> edt(() -> roles.getModel().getSize() == 2));
        perform(bar(roles), Language.getText("actions.creation"), false);
        fill("systemId", "DEVELOPER");
        waitFor(() -> edt(() -> roles.getModel().getSize() == 3));
        assertEquals("DEVELOPER", row(id("designer-roles", 4L)).getAttribute("systemId"));
        assertEquals(id("designer-users", 1L), row(id("designer-roles", 4L)).getReference("user"));
        select(roles, id("designer-roles", 2L));
        // Deletion asks for confirmation, answered Yes, and the row is then polled until it is
        // gone.
        perform(bar(roles), Language.getText("actions.deletion"), true);
        answer("Yes");
        waitFor(() -> row(id("designer-roles", 2L)) == null);

        JTree types = component(JTree.class, 0);
        select(types, id("types", 2L));
        perform(bar(types), Language.getText("designer-users-types.add"), false);
        // pair names a link row by a user key and a type key: adding type 2 must create (1, 2),
        // and deleting type 1 must remove (1, 1).
        waitFor(() -> row(pair("designer-users types", 1, 2)) != null);
        select(types, id("types", 1L));
        perform(bar(types), Language.getText("designer-users-types.delete"), false);
        waitFor(() -> row(pair("designer-users types", 1, 1)) == null);
    }

    // the count of the version files on the server
    private int files() throws Exception {
        QueryResult files = session.versioner().context().select(Queries.all(session.versioner().pool("files")));
        int count = 0;
        // The query result is a cursor with no size, so its rows are counted by stepping through
        // it.
        for (; files.hasNext(); files.next())
            count++;
        return count;
    }

    @Test
    public void aVersionFileIsDownloadedExecutedWithOptionsCreatedAndDeleted() throws Exception {
        JList versions = component(JList.class, 2);
        JTable files = component(JTable.class, 1);
        select(versions, ((SimplePool) VersionerMetaData.getInstance().getPool("versions")).getObjectId(1L));
        // The file row is picked by its displayed text, the localised full-version label for 1.0.
        select(files, Language.getText("files.full-version", "1.0"));
        File file = new File(server.getRoot(), "1.0.zip");
        perform(bar(files), Language.getText("actions.download"), true);
        choose(file);
        // The downloaded zip's database must list exactly the two globals of version 1.0, captured
        // before the edits below.
        assertEquals("[mail.host, site.title]", keys(database(file), "globals"));

        ChangeSet changes = new ChangeSet();
        changes.changed.put(id("globals", "site.title"), new HashMap<>(Map.of("value", "changed")));
        changes.created.put(id("globals", "extra"), new HashMap<>());
        // Changing site.title and adding "extra" makes the execution visible: with delete-all set,
        // it must restore the title and remove the extra row.
        server.demo().commit(changes);
        perform(bar(files), Language.getText("files.execute-title"), false);
        fill("delete-all", true, "ignore-media", true);
        waitFor(() -> "Demo portal".equals(global("site.title")) && row(id("globals", "extra")) == null);

        perform(bar(files), Language.getText("generics.add"), false);
        // Adding a file makes a third version file on the server, while the table for this version
        // shows two rows.
        waitFor(() -> files() == 3);
        waitFor(() -> edt(() -> files.getRowCount() == 2));
        select(files, Language.getText("files.full-version", "1.0"));
        perform(bar(files), Language.getText("actions.deletion"), true);
        answer("Yes");
        // Deleting the full version brings the server's count back to two.
        waitFor(() -> files() == 2);
    }
}
