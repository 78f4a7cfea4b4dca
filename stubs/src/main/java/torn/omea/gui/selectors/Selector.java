// Stand-in for the torn framework's Selector: a component in which the user selects objects.
package torn.omea.gui.selectors;

import java.util.Collection;
import javax.swing.JComponent;
import torn.util.VetoException;

public interface Selector {

    Object getSelectedItem();

    Collection getSelectedItems();

    void setSelectedItem(Object item) throws VetoException;

    void addObjectSelectionListener(SelectedObjectListener listener);

    // the component holding the items
    JComponent getControl();

    // the component to show (holds the control)
    JComponent getPane();

    void setPopupHandler(SelectorPopupHandler handler);

    // when on, an empty selection takes the first item
    void setAutoSelectionEnabled(boolean enabled);

    void setMultipleSelectionEnabled(boolean enabled);
}
