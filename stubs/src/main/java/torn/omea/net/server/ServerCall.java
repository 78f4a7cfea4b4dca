// Stand-in for the torn framework's server side: the server's end of one call.
package torn.omea.net.server;

import java.io.IOException;

public interface ServerCall {
    // throws EOFException once the client finished the call
    Object listenTo() throws IOException;

    void say(Object message) throws IOException;

    Object getPrincipal();
}
