// Stand-in for the torn framework's FieldAccessMethod: converts between a form value and what its field shows.
package torn.gui.form;

public interface FieldAccessMethod {
    void set(FormField field, Object value);

    Object get(FormField field);
}
