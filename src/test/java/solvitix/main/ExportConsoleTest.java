/*
 * Runs the ExportConsole command line against the demo instance of a server fixture and checks the
 * portal rows it leaves behind. Console output is captured by swapping System.out for a buffer.
 * The rows of objects, object tags and globals are joined into one sorted string, so the states
 * before and after dump, truncate and upload compare as text. The send variants import only after
 * the console returns, so those checks poll until the rows match.
 */
package solvitix.main;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

import standin.ServerFixture;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ChangeSet;

public class ExportConsoleTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    private String run(String process, String... more) throws Throwable {
        // Every process gets the same four arguments after its name, the fixture's host, "demo"
        // and "admin" twice, followed by any extra arguments.
        String[] args = new String[5 + more.length];
        String[] first = {process, server.host(), "demo", "admin", "admin"};
        System.arraycopy(first, 0, args, 0, 5);
        System.arraycopy(more, 0, args, 5, more.length);
        return console(args);
    }

    private static String console(String... args) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so output reaches the buffer without an explicit flush; the finally
        // block restores System.out even when main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            ExportConsole.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    // the objects, their tags and the globals of the demo instance, one line a row
    private String rows() throws Exception {
        MemoryContext c = server.demo();
        // The TreeSet sorts the lines and merges duplicates, so the snapshot does not depend on
        // the order in which rows are returned.
        TreeSet<String> lines = new TreeSet<>();
        for (String name : new String[] {"objects", "object tags", "globals"}) {
            OmeaPool pool = c.getMetaData().getPool(name);
            for (ObjectData row : c.selectList(Queries.all(pool))) {
                // Each line is the row id followed by its slot values in the pool's slot order.
                StringBuilder s = new StringBuilder(row.getId().toString());
                for (String slot : pool.getSlotCollection())
                    s.append(' ').append(row.getAttribute(slot));
                lines.add(s.toString());
            }
        }
        return String.join("\n", lines);
    }

    private File dump() throws Throwable {
        run("dump");
        // Only files named demo-dump.*.zip count, and exactly one must exist, so each test may
        // dump only once.
        File[] dumps = server.getRoot().listFiles((dir, name) -> name.startsWith("demo-dump.") && name.endsWith(".zip"));
        assertEquals(1, dumps.length);
        return dumps[0];
    }

    private void addGlobal() throws Exception {
        ChangeSet changes = new ChangeSet();
        // The new "extra" globals row makes the portal differ from the dump, so a later
        // truncate-upload has to remove it.
        changes.created.put(((SimplePool) server.demo().getMetaData().getPool("globals")).getObjectId("extra"), new HashMap<>(Map.of("value", "x")));
        server.demo().commit(changes);
    }

    // the portal file is imported after the console has finished
    private void awaitRows(String expected) throws Exception {
        // Polls every 100 ms for at most 100 tries, about ten seconds, before the final assertion
        // reports any difference.
        for (int i = 0; i < 100 && !rows().equals(expected); i++)
            Thread.sleep(100);
        assertEquals(expected, rows());
    }

    @Test
    public void dumpTruncateAndUploadBringBackThePortal() throws Throwable {
        String before = rows();
        File dump = dump();
        run("truncate");
        assertEquals("", rows());
        // upload gets only the dump's file name, while the send variants below get a local path.
        run("upload", dump.getName());
        assertEquals(before, rows());
    }

    @Test
    public void truncateUploadReplacesThePortal() throws Throwable {
        String before = rows();
        File dump = dump();
        addGlobal();
        // No separate truncate is run, yet the added global must be gone too, so the upload
        // replaces the data rather than merging it.
        run("truncate-upload", dump.getName());
        assertEquals(before, rows());
    }

    @Test
    public void sendUploadAndSendTruncateUploadImportALocalFile() throws Throwable {
        String before = rows();
        File dump = dump();
        run("truncate");
        run("send-upload", dump.getPath());
        awaitRows(before);
        addGlobal();
        run("send-truncate-upload", dump.getPath());
        awaitRows(before);
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Throwable {
        String h = server.host();
        // Each set is wrong in one way: too few arguments, an unknown process, upload or
        // send-upload without a file, or a host with no name, no port or a non-numeric port.
        String[][] wrong = {{"dump", h, "demo", "admin"}, {"copy", h, "demo", "admin", "admin"},
                {"upload", h, "demo", "admin", "admin"}, {"send-upload", h, "demo", "admin", "admin"},
                {"dump", ":5465", "demo", "admin", "admin"}, {"dump", "localhost:", "demo", "admin", "admin"},
                {"dump", "localhost:abc", "demo", "admin", "admin"}};
        for (String[] args : wrong)
            assertTrue(String.join(" ", args), console(args).contains("Usage:"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Throwable {
        String before = rows();
        // A refused password throws out of main rather than printing the usage, and the rows stay
        // as they were.
        assertThrows(OmeaException.class, () -> console("truncate", server.host(), "demo", "admin", "wrong"));
        assertEquals(before, rows());
    }
}
