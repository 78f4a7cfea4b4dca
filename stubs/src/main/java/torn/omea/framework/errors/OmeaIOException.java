// Stand-in for the torn framework's OmeaIOException: a failure of the connection to the server.
package torn.omea.framework.errors;

public class OmeaIOException extends OmeaException {

    public OmeaIOException(String message) {
        super(message);
    }

    public OmeaIOException(Throwable cause) {
        super(cause);
    }
}
