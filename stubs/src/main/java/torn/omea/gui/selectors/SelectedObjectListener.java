// Stand-in for the torn framework's SelectedObjectListener: told when a selector's selected item changes.
package torn.omea.gui.selectors;

public interface SelectedObjectListener {

    void selectedObjectChanged(Object previous, Object next);
}
