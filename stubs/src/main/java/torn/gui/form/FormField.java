// Stand-in for the torn framework's FormField: one field of a form, a control and the conversion of its contents.
package torn.gui.form;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public abstract class FormField {
    private final JComponent control;
    final JComponent view;
    StandardForm form;
    Object id;
    String title;
    JLabel label;

    // The control edits the value; the view (the control when null) is what the form lays out, e.g. the control
    // with a button beside it. Edits by the user in a text component, combo box or button control are reported.
    protected FormField(JComponent control, JComponent view) {
        this.control = control;
        this.view = view != null ? view : control;
        if (control instanceof JTextComponent) {
            ((JTextComponent) control).getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    contentsChanged();
                }

                public void removeUpdate(DocumentEvent e) {
                    contentsChanged();
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
        } else if (control instanceof JComboBox) {
            ((JComboBox) control).addActionListener(e -> contentsChanged());
        } else if (control instanceof AbstractButton) {
            ((AbstractButton) control).addActionListener(e -> contentsChanged());
        }
    }

    public JComponent getControl() {
        return control;
    }

    // The value shown by the control (text fields give null when blank).
    public abstract Object getContents();

    // Shows the value in the control.
    public abstract void setContentsImpl(Object value);

    // Tells the form that the user changed the contents; ignored while the form sets a value itself.
    protected void contentsChanged() {
        if (form != null)
            form.userChanged(this);
    }

    // Checks that the control's text can be read as a value (number and date fields).
    void check() throws FieldValidationException {
    }

    void setEditable(boolean editable) {
        if (control instanceof JTextComponent)
            ((JTextComponent) control).setEditable(editable);
        else
            control.setEnabled(editable);
    }
}
