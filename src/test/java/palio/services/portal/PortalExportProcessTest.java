/*
 * Tests the portal export on the demo context of a server fixture, with each zip written under the
 * fixture's root. A full export must write database.xml with every listed pool, escaped values,
 * and tag and media files that match the stored rows. An export limited to a selection must write
 * only the selected row, its tag and an installation list, and the monitor must see the row before
 * compression. A monitor that cancels must leave no file, and a blocked write must fail with an
 * IOException and leave the storage folder empty.
 */
package palio.services.portal;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;

import palio.services.portal.PortalExportProcess.PortalExportProcessMonitor;
import standin.ServerFixture;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.ChangeSet;

public class PortalExportProcessTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    private OmeaObjectId id(String pool, Object key) {
        // Ids are built from pool keys through SimplePool; numbered rows are keyed by Long,
        // globals by their String name.
        return ((SimplePool) server.demo().getMetaData().getPool(pool)).getObjectId(key);
    }

    private static String read(ZipFile zip, String path) throws Exception {
        // Gives null for an absent entry, so tests can assert that a file was not written; present
        // entries are read whole and decoded as UTF-8.
        return zip.getEntry(path) == null ? null : new String(zip.getInputStream(zip.getEntry(path)).readAllBytes(), "UTF-8");
    }

    // records the progress, and cancels after the given number of exported rows
    private static class Monitor implements PortalExportProcessMonitor {
        /**
         * Exported ids in call order, followed by the string "compress", so a test can compare the
         * whole sequence at once.
         */
        final List<Object> events = new ArrayList<>();
        final int cancelAfter;

        Monitor(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        public boolean isCancelled() {
            // Counts every event, compress included: Monitor(1) reports cancelled right after the
            // first exported row, while Monitor(100) never cancels in these small exports.
            return events.size() >= cancelAfter;
        }

        public void willExport(OmeaObjectId id) {
            events.add(id);
        }

        public void willCompress() {
            events.add("compress");
        }
    }

    @Test
    public void writesEveryPoolWithTheTagAndMediaFiles() throws Exception {
        MemoryContext demo = server.demo();
        ChangeSet changes = new ChangeSet();
        // The value holds '<' and '&' so the export has to escape them as entities in the XML.
        changes.changed.put(id("globals", "site.title"), new HashMap<>(Map.of("value", "a < b & c")));
        demo.commit(changes);
        File target = new File(server.getRoot(), "all.zip");
        // A null selection and a null monitor export the whole database.
        PortalExportProcess.doExport(demo, target, null, null);
        try (ZipFile zip = new ZipFile(target)) {
            String xml = read(zip, "database.xml");
            for (String pool : new String[] {"types", "mime types", "objects", "media", "pages", "privs", "pages privs", "roles",
                    "privs roles", "tasks", "tasks-groups", "globals"})
                assertTrue(pool, xml.contains("<pool name=\"" + pool + "\">"));
            assertTrue(xml.contains("<object left=\"2\" right=\"1\">"));
            assertTrue(xml.contains("<tag file=\"tags/1.palio\"/>\n      <code>portal.pages.header</code>"));
            assertTrue(xml.contains("<content file=\"media/1.gif\"/>"));
            assertTrue(xml.contains("<lastUpdated>1704067200000</lastUpdated>"));
            assertTrue(xml.contains("<parent/>"));
            assertTrue(xml.contains("<value>a &lt; b &amp; c</value>"));
            // An export with no selection writes no installation element.
            assertFalse(xml.contains("<installation>"));
            // The tag file must hold the tag row's content exactly, and the media file the bytes
            // of the media content row.
            assertEquals(demo.get(id("object tags", 1L), true).getAttribute("content"), read(zip, "tags/1.palio"));
            assertArrayEquals((byte[]) demo.get(id("media contents", 1L), true).getAttribute("content"),
                    zip.getInputStream(zip.getEntry("media/1.gif")).readAllBytes());
        }
    }

    @Test
    public void writesOnlyTheSelectionAndItsInstallation() throws Exception {
        OmeaObjectId menu = id("objects", 3L);
        FilteredExportDelegate selection = new FilteredExportDelegate() {
            public Set getCreatedOrUpdatedObjects(OmeaPool pool) {
                // Only the objects pool yields a row; every other pool gives an empty set, so only
                // one pool element is expected in the XML.
                return pool == menu.getPool() ? Set.of(menu) : Set.of();
            }

            public Set getDeletedObjects(OmeaPool pool) {
                return Set.of();
            }

            public Set getObjectsToExecute() {
                return Set.of(menu);
            }
        };
        File target = new File(server.getRoot(), "menu.zip");
        Monitor monitor = new Monitor(100);
        PortalExportProcess.doExport(server.demo(), target, selection, monitor);
        // One willExport for the selected row, then willCompress, in that order.
        assertEquals(List.of(menu, "compress"), monitor.events);
        try (ZipFile zip = new ZipFile(target)) {
            String xml = read(zip, "database.xml");
            // Rows to execute are listed by key under the installation element.
            assertTrue(xml.contains("<installation>\n    <object key=\"3\"/>\n  </installation>"));
            assertTrue(xml.contains("<pool name=\"objects\">\n    <object key=\"3\">"));
            assertFalse(xml.contains("<object key=\"1\">"));
            // Splitting on "<pool " yields one more piece than there are occurrences, so this
            // asserts exactly one pool element.
            assertEquals(1, xml.split("<pool ").length - 1);
            assertNotNull(read(zip, "tags/3.palio"));
            assertNull(read(zip, "tags/1.palio"));
        }
    }

    @Test
    public void aCancelledExportWritesNoFile() throws Exception {
        File target = new File(server.getRoot(), "cancelled.zip");
        Monitor monitor = new Monitor(1);
        // After the first willExport the monitor reports cancelled, so exactly one event is
        // recorded and no zip is left.
        PortalExportProcess.doExport(server.demo(), target, null, monitor);
        assertEquals(1, monitor.events.size());
        assertFalse(target.exists());
    }

    @Test
    public void aFailedWriteFailsTheExport() throws Exception {
        File storage = new File(server.getRoot(), "exports");
        new File(storage, "demo").mkdirs();
        // a file where the tag files' folder goes
        assertTrue(new File(storage, "demo/tags").createNewFile());
        try {
            // The three-argument form takes a storage folder and a name rather than a target zip
            // and monitor; its output is expected under storage/demo, where the plain file blocks
            // the tags folder.
            PortalExportProcess.doExport(server.demo(), storage, "demo");
            fail("exported");
        } catch (IOException expected) {
        }
        // After the failure the storage folder must be empty, including the demo folder and the
        // blocking file.
        assertArrayEquals(new String[0], storage.list());
    }
}
