// Stand-in for the torn framework's CascadeSelector: a master selector driving a detail selector through a handler; the detail's selection is its own.
package torn.omea.gui.selectors;

import java.util.Collection;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import torn.util.VetoException;

public class CascadeSelector implements Selector {

    public interface CascadeHandler {

        boolean willDetailSelectionChange(CascadeSelector selector, Object oldMasterItem, Object newMasterItem);

        // a detail item is to be selected: select its master
        void adjustMasterSelector(CascadeSelector selector, Object newDetailItem);

        // the master selection changed: show its details
        void adjustDetailSelector(CascadeSelector selector, Object newMasterItem);
    }

    private final Selector master, detail;
    private final CascadeHandler handler;
    private final JComponent pane;

    public CascadeSelector(Selector master, Selector detail, CascadeHandler handler) {
        this.master = master;
        this.detail = detail;
        this.handler = handler;
        // made at once: a caller may compare the master pane's parent with getPane() before asking for it
        pane = createPane(master, detail);
        master.addObjectSelectionListener((previous, next) -> {
            if (handler.willDetailSelectionChange(this, previous, next))
                handler.adjustDetailSelector(this, next);
        });
    }

    public Selector getMasterSelector() {
        return master;
    }

    public Selector getDetailtSelector() {
        return detail;
    }

    // master above detail
    protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, masterSelector.getPane(), detailSelector.getPane());
        split.setResizeWeight(0.5);
        return split;
    }

    public JComponent getPane() {
        return pane;
    }

    public JComponent getControl() {
        return master.getControl();
    }

    public Object getSelectedItem() {
        return detail.getSelectedItem();
    }

    public Collection getSelectedItems() {
        return detail.getSelectedItems();
    }

    public void setSelectedItem(Object item) throws VetoException {
        handler.adjustMasterSelector(this, item);
        detail.setSelectedItem(item);
    }

    public void addObjectSelectionListener(SelectedObjectListener listener) {
        detail.addObjectSelectionListener(listener);
    }

    public void setPopupHandler(SelectorPopupHandler handler) {
        detail.setPopupHandler(handler);
    }

    public void setAutoSelectionEnabled(boolean enabled) {
        detail.setAutoSelectionEnabled(enabled);
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        detail.setMultipleSelectionEnabled(enabled);
    }
}
