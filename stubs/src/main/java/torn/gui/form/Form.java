// Stand-in for the torn framework's Form: values edited in fields identified by ids, shown in a pane.
package torn.gui.form;

import java.util.List;

import javax.swing.JComponent;

import torn.util.ValidationException;

public interface Form {
    Object getField(Object id);

    void setField(Object id, Object value);

    // Sets the value as if the user had entered it (listeners see a user action).
    void setFieldAsUser(Object id, Object value);

    // The field ids in the order of adding.
    List<Object> getFields();

    JComponent getPane();

    void validateContents() throws ValidationException;

    void addFormListener(FormListener listener);
}
