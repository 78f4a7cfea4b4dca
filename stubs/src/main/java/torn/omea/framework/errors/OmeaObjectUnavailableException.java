// Stand-in for the torn framework's OmeaObjectUnavailableException: an object's data cannot be read now.
package torn.omea.framework.errors;

public class OmeaObjectUnavailableException extends OmeaException {

    public OmeaObjectUnavailableException(String message) {
        super(message);
    }

    public OmeaObjectUnavailableException(Throwable cause) {
        super(cause);
    }
}
