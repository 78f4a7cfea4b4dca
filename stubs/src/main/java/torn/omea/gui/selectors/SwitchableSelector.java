// Stand-in for the torn framework's SwitchableSelector: acts as the selector it currently wraps, whose pane it shows in its own.
package torn.omea.gui.selectors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import torn.util.VetoException;

public class SwitchableSelector implements Selector {

    private final JComponent pane;
    // false when the pane was given and already holds the wrapped selector's pane
    private final boolean ownPane;
    private Selector wrapped;
    private final List<SelectedObjectListener> listeners = new CopyOnWriteArrayList<SelectedObjectListener>();
    private final Set<Selector> followed = Collections.newSetFromMap(new IdentityHashMap<Selector, Boolean>());

    public SwitchableSelector() {
        pane = new JPanel(new BorderLayout());
        ownPane = true;
    }

    public SwitchableSelector(Selector wrapped, Component pane) {
        this.pane = AbstractSelector.asJComponent(pane);
        ownPane = false;
        setWrappedSelector(wrapped);
    }

    public void setWrappedSelector(final Selector selector) {
        Object previous = wrapped == null ? null : wrapped.getSelectedItem();
        wrapped = selector;
        if (ownPane) {
            pane.removeAll();
            pane.add(selector.getPane());
            pane.revalidate();
            pane.repaint();
        }
        if (followed.add(selector))
            selector.addObjectSelectionListener((p, next) -> {
                if (wrapped == selector)
                    fire(p, next);
            });
        if (!Objects.equals(previous, selector.getSelectedItem()))
            fire(previous, selector.getSelectedItem());
    }

    private void fire(Object previous, Object next) {
        for (SelectedObjectListener l : listeners)
            l.selectedObjectChanged(previous, next);
    }

    public JComponent getPane() {
        return pane;
    }

    public JComponent getControl() {
        return wrapped.getControl();
    }

    // nothing is selected before a selector is wrapped
    public Object getSelectedItem() {
        return wrapped == null ? null : wrapped.getSelectedItem();
    }

    public Collection getSelectedItems() {
        return wrapped == null ? Collections.emptyList() : wrapped.getSelectedItems();
    }

    public void setSelectedItem(Object item) throws VetoException {
        wrapped.setSelectedItem(item);
    }

    public void addObjectSelectionListener(SelectedObjectListener listener) {
        listeners.add(listener);
    }

    public void setPopupHandler(SelectorPopupHandler handler) {
        wrapped.setPopupHandler(handler);
    }

    public void setAutoSelectionEnabled(boolean enabled) {
        wrapped.setAutoSelectionEnabled(enabled);
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        wrapped.setMultipleSelectionEnabled(enabled);
    }
}
