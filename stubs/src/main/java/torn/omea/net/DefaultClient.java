// Stand-in for the torn framework's DefaultClient: a GenericClient over a plain TCP socket.
package torn.omea.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DefaultClient extends GenericClient {
    private final String host;
    private final int port;

    // connections: kept for the callers; one connection carries every call here
    public DefaultClient(String host, int port, int connections, Delegate delegate, Timeouts timeouts) {
        super(delegate, timeouts);
        this.host = host;
        this.port = port;
    }

    protected Socket openSocket() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeouts.getConnectTimeout());
        return socket;
    }
}
