// Stand-in for the torn framework's FieldValidators: common field validators.
package torn.gui.form;

public class FieldValidators {
    // Refuses an empty field (null contents; text fields give null when blank).
    public static FieldValidator notNull() {
        return field -> {
            if (field.getContents() == null)
                throw new FieldValidationException("a value is required");
        };
    }

    public static FieldValidator maxChars(final int max) {
        return field -> {
            Object value = field.getContents();
            if (value instanceof String && ((String) value).length() > max)
                throw new FieldValidationException("at most " + max + " characters are allowed");
        };
    }
}
