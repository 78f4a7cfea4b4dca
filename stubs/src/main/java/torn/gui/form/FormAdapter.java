// Stand-in for the torn framework's FormAdapter: a FormListener that does nothing.
package torn.gui.form;

public abstract class FormAdapter implements FormListener {
    public void fieldAdded(FormEvent e) {
    }

    public void dataChanged(FormEvent e) {
    }
}
