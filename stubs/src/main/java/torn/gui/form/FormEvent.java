// Stand-in for the torn framework's FormEvent: a field was added to a form or its value changed.
package torn.gui.form;

import java.util.EventObject;

public class FormEvent extends EventObject {
    // The field id of an event about every field.
    public static final Object ALL_FIELDS = "*all fields*";

    private final Object fieldId;
    private final boolean userAction;

    public FormEvent(Form form, Object fieldId, boolean userAction) {
        super(form);
        this.fieldId = fieldId;
        this.userAction = userAction;
    }

    public Object getFieldId() {
        return fieldId;
    }

    // True when the user changed the value (or setFieldAsUser did), false for setField.
    public boolean isUserAction() {
        return userAction;
    }
}
