// Stand-in for the torn framework's FieldValidationException: the reason why a field's contents are refused.
package torn.gui.form;

public class FieldValidationException extends Exception {
    public FieldValidationException(String message) {
        super(message);
    }
}
