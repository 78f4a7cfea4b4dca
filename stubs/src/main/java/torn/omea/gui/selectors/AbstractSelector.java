// Stand-in for the torn framework's selector base: selection listeners, auto selection, popup menu and double click.
package torn.omea.gui.selectors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public abstract class AbstractSelector implements Selector {

    protected final JComponent control, pane;
    private final List<SelectedObjectListener> listeners = new CopyOnWriteArrayList<SelectedObjectListener>();
    private SelectorPopupHandler popupHandler;
    private boolean autoSelection;
    // the selected item last told to the listeners
    protected Object selected;

    protected AbstractSelector(JComponent control, Component pane) {
        this.control = control;
        this.pane = asJComponent(pane);
        control.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            public void mouseClicked(MouseEvent e) {
                Object item = itemAt(e.getPoint());
                if (popupHandler != null && item != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                    popupHandler.performDoubleClick(item);
            }
        });
    }

    static JComponent asJComponent(Component component) {
        if (component instanceof JComponent)
            return (JComponent) component;
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component);
        return panel;
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger() || popupHandler == null)
            return;
        Object item = itemAt(e.getPoint());
        if (item == null && !popupHandler.isNullAllowed())
            return;
        if (item != null)
            setSelectedItem(item);
        JPopupMenu menu = popupHandler.createMenuForObject(item);
        if (menu != null)
            menu.show(control, e.getX(), e.getY());
    }

    // the item drawn at a point of the control, or null
    protected abstract Object itemAt(Point point);

    protected abstract void selectFirst();

    public abstract void setSelectedItem(Object item);

    public void addObjectSelectionListener(SelectedObjectListener listener) {
        listeners.add(listener);
    }

    public JComponent getControl() {
        return control;
    }

    public JComponent getPane() {
        return pane;
    }

    public void setPopupHandler(SelectorPopupHandler handler) {
        popupHandler = handler;
    }

    public void setAutoSelectionEnabled(boolean enabled) {
        autoSelection = enabled;
        autoSelect();
    }

    protected void autoSelect() {
        if (autoSelection && getSelectedItem() == null)
            selectFirst();
    }

    // tells the listeners when the selected item is not the one last told
    protected void selectionChanged() {
        Object next = getSelectedItem();
        if (Objects.equals(next, selected))
            return;
        Object previous = selected;
        selected = next;
        for (SelectedObjectListener l : listeners)
            l.selectedObjectChanged(previous, next);
    }
}
