// Stand-in for the torn framework's Call: one conversation with a service of the server.
package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

public interface Call {
    void say(Object message) throws OmeaIOException;

    Object listenTo() throws OmeaIOException;
}
