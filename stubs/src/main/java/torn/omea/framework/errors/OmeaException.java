// Stand-in for the torn framework's OmeaException: the checked failure of Omea data and network operations.
package torn.omea.framework.errors;

public class OmeaException extends Exception {

    public OmeaException(String message) {
        super(message);
    }

    public OmeaException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
