// Stand-in for the torn framework's FormListener: hears of fields added to a form and of value changes.
package torn.gui.form;

public interface FormListener {
    void fieldAdded(FormEvent e);

    void dataChanged(FormEvent e);
}
