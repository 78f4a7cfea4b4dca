// Stand-in for the torn framework's FieldValidator: checks the contents of a form field.
package torn.gui.form;

public interface FieldValidator {
    void validate(FormField field) throws FieldValidationException;
}
