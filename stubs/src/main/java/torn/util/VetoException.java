// Stand-in for the torn framework's VetoException: a checked exception for a refused change, e.g. of a selection.
package torn.util;

public class VetoException extends Exception {
    public VetoException(String message) {
        super(message);
    }
}
