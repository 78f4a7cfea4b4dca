// Stand-in for the torn framework's ValidationException: a checked exception for form contents that fail validation; the message names the field.
package torn.util;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
