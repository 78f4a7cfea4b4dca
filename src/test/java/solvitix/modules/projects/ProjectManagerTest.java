/*
 * Drives the project manager module, which each test opens after logging on to a fresh server
 * fixture. The tests cover the patch lifecycle through its toolbar actions, the buttons enabled
 * for open and closed patches, the history filtered by user or by element, uploading and running a
 * zipped portal file, the backup of rows that such a file would overwrite, and a type export from
 * the object navigator. The helpers read rows from the demo data, ask the server for the active
 * patch, and select a patch in the first tree. Files are written under the fixture's root, and the
 * "keys" assertions list each pool's keys in brackets, in the order asked.
 */
package solvitix.modules.projects;

import static org.junit.Assert.*;
import static solvitix.modules.ModuleFixture.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.project.Session;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.net.CallCases;

public class ProjectManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();
    private Session session;
    private Container pane;

    @Before
    public void logOn() throws Exception {
        session = SessionFixture.logOn(server, "anna", "anna");
        pane = open(session, "PROJECT_MANAGER");
    }

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    private OmeaObject row(String pool, Object key) throws Exception {
        return server.demo().get(id(pool, key), false);
    }

    private Object activePatch() throws Exception {
        // Calls "palio.patches" with "GET" over the session's connection; the result is the active
        // patch key, or null when no patch is active.
        return CallCases.query(session.getConnection(), "palio.patches", new Object[] {"GET"}).call();
    }

    private void patch(long key) throws Exception {
        select(edt(() -> all(pane, JTree.class).get(0)), id("patches", key));
    }

    @Test
    public void patchesAreOpenedClosedReopenedActivatedAndDownloaded() throws Exception {
        patch(2);
        perform(pane, Language.getText("actions.creation"), false);
        fill("name", "Hotfix");
        // A patch created while patch 2 is selected gets patch 2 as its parent.
        assertEquals(id("patches", 2L), ((ObjectData) waitFor(() -> named(server, "patches", "Hotfix"))).getReference("parent"));
        patch(3);
        perform(pane, Language.getText("patches.close"), false);
        // Closing sets the end date, and opening clears it again.
        waitFor(() -> row("patches", 3L).getAttribute("endDate") != null);
        perform(pane, Language.getText("patches.open"), false);
        waitFor(() -> row("patches", 3L).getAttribute("endDate") == null);
        perform(pane, Language.getText("patches.set-active"), false);
        assertEquals(3L, activePatch());
        perform(pane, Language.getText("patches.set-inactive"), false);
        assertNull(activePatch());

        patch(1);
        File file = new File(server.getRoot(), "patch.zip");
        perform(pane, Language.getText("actions.download"), true);
        choose(file);
        String xml = database(file);
        // Patch 1 holds object 2, page 1 and no page-privilege pairs.
        assertEquals("[2][1][]", keys(xml, "objects", "pages", "pages privs"));
    }

    @Test
    public void onlyAnOpenPatchCanBeClosedOrActivatedAndOnlyAClosedOneReopened() throws Exception {
        for (long key : new long[] {1, 2}) {
            patch(key);
            String enabled = "";
            for (String name : new String[] {"patches.open", "patches.close", "patches.set-active"})
                enabled += button(pane, Language.getText(name)).isEnabled() ? '+' : '-';
            // The order is open, close, set-active: patch 1 is closed, so only "open" is enabled
            // ("+--"), and patch 2 is open ("-++").
            assertEquals(key == 1 ? "+--" : "-++", enabled);
        }
    }

    // waits until the history lists the entries of these elements
    private void history(Object... elements) throws Exception {
        // Column 2 of the history table holds the element of each entry.
        JTable table = edt(() -> all(pane, JTable.class).get(0));
        waitFor(() -> edt(() -> {
            Set<Object> shown = new HashSet<>();
            for (int r = 0; r < table.getRowCount(); r++)
                shown.add(table.getValueAt(r, 2));
            // Set equality ignores repeats, so the row count is checked as well; two entries for
            // one element would fail.
            return shown.equals(Set.of(elements)) && table.getRowCount() == elements.length;
        }));
    }

    @Test
    public void historyIsFilteredByUserAndShownForOneElement() throws Exception {
        // This pair links page 2 with privilege 1.
        OmeaObjectId pair = pair("pages privs", 2, 1);
        history(id("objects", 2L), id("pages", 1L), pair);
        JList users = edt(() -> {
            SessionFixture.click(pane, Language.getText("designer-history.user"));
            return all(pane, JList.class).get(0);
        });
        select(users, id("designer-users", 1L));
        // Filtering on designer user 1 drops the pair's entry and keeps the object and page
        // entries.
        history(id("objects", 2L), id("pages", 1L));
        // The module instance is needed to call showElementHistory directly.
        ProjectManager manager = edt(() -> (ProjectManager) ModuleManager.openModule(session, "PROJECT_MANAGER"));
        for (OmeaObjectId element : new OmeaObjectId[] {id("objects", 2L), pair}) {
            edt(() -> {
                manager.showElementHistory(element);
                return null;
            });
            history(element);
        }
    }

    @Test
    public void anUploadedPortalFileIsExecutedWithItsOptions() throws Exception {
        File file = zip(new File(server.getRoot(), "up.zip"),
                "<database version=\"1.1\"><pool name=\"globals\"><object key=\"up\"><value>1</value></object></pool></database>");
        perform(MainFrame.getFrame(session), Language.getText("portal-files.upload-execute"), false);
        // With delete-all set, the existing globals row "site.title" is gone after the run, while
        // the uploaded row "up" appears.
        fill("delete-all", true);
        choose(file);
        awaitLog(Language.getText("portal-files.execution-started"));
        waitFor(() -> row("globals", "up") != null);
        assertNull(row("globals", "site.title"));
    }

    @Test
    public void aBackupHoldsThePresentRowsThatThePortalFileWouldOverwrite() throws Exception {
        // The file names rows in four pools, some of which the demo data already has.
        File file = zip(new File(server.getRoot(), "up.zip"), "<database version=\"1.1\"><pool name=\"types\"><object key=\"3\"/></pool>"
                + "<pool name=\"objects\"><object key=\"3\"/><object key=\"99\"/></pool><pool name=\"pages privs\"><object left=\"2\" right=\"1\"/></pool>"
                + "<pool name=\"globals\"><object key=\"site.title\"/><object key=\"new\"/></pool></database>");
        File backup = new File(server.getRoot(), "backup.zip");
        // The backup asks for the portal file first, then for the destination, and is confirmed
        // with OK.
        perform(MainFrame.getFrame(session), Language.getText("portal-files.backup"), true);
        choose(file);
        choose(backup);
        answer("OK");
        String xml = database(backup);
        // Only the rows already present are backed up: type 3, object 3 but not 99, pair 2:1 and
        // "site.title" but not "new"; pages stays empty.
        assertEquals("[3][3][2:1][site.title][]", keys(xml, "types", "objects", "pages privs", "globals", "pages"));
    }

    @Test
    public void aTypeIsExportedFromTheNavigatorWithItsAncestorsObjectsPagesAndAnObjectToExecute() throws Exception {
        Container objects = open(session, "OBJECT_MANAGER");
        JTree tree = edt(() -> all(objects, JTree.class).get(0));
        select(tree, id("types", 2L));
        edt(() -> {
            Rectangle row = tree.getPathBounds(tree.getSelectionPath());
            // A press with popupTrigger set, two pixels inside the selected row, opens the
            // navigator's context menu.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 2, row.y + 2, 1, true));
            return null;
        });
        popup(Language.getText("navigator.export-type.title"));
        File file = new File(server.getRoot(), "pages.zip");
        fill("file", file.getPath(), "ancestors", true, "include-pages", true, "object-to-execute", id("objects", 4L));
        answer("OK");
        String xml = database(file);
        // Exporting type 2 with its ancestors brings in type 1, objects 1 and 2 and the object to
        // execute (4), along with the related pages, pairs, privileges, mime types and media.
        assertEquals("[1, 2][1, 2, 4][1, 2][2:1][1][1][]",
                keys(xml, "types", "objects", "pages", "pages privs", "privs", "mime types", "media"));
        // The object to execute appears under the installation element.
        assertTrue(xml.contains("<installation>\n    <object key=\"4\"/>"));
    }
}
