package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

import torn.omea.framework.core.std.MemoryContext;

// Test harness: a stand-in Palio server on a free port, serving a copy of stubs/data for one test.
public class ServerFixture extends TemporaryFolder {
    private PalioServer server;

    protected void before() throws Throwable {
        // TemporaryFolder makes a fresh folder for each test.
        super.before();
        Path from = Path.of("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives a directory before its contents, and copying a directory makes it
            // empty, so the files below find it in place.
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.equals(from))
                    Files.copy(f, getRoot().toPath().resolve(from.relativize(f).toString()));
        }
        server = new PalioServer(0, getRoot());
        server.start();
    }

    protected void after() {
        // The server stops before its folder is deleted.
        server.stop();
        super.after();
    }

    // the server goes down while its clients are connected
    public void stop() {
        server.stop();
    }

    // the host argument of the export console
    public String host() {
        return "localhost:" + server.getPort();
    }

    public int port() {
        return server.getPort();
    }

    public MemoryContext demo() {
        return server.getContext("demo");
    }
}
