// Stand-in for the torn framework's ListSelector: a selector over a JList showing an object list model.
package torn.omea.gui.selectors;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Objects;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public class ListSelector extends AbstractSelector {

    private final JList list;
    private final ObjectListModel model;

    // the list shows the model (directly or through SwingModels.createList); the set is not needed here
    public ListSelector(JList list, Component pane, ObjectListModel model, ObjectSetModel set) {
        super(list, pane);
        this.list = list;
        this.model = model;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                selectionChanged();
        });
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                modelChanged();
            }

            public void intervalRemoved(ListDataEvent e) {
                modelChanged();
            }

            public void contentsChanged(ListDataEvent e) {
                modelChanged();
            }
        });
    }

    // an item that moved keeps its selection
    private void modelChanged() {
        int i = model.indexOf(selected);
        if (selected != null && i >= 0 && !Objects.equals(getSelectedItem(), selected))
            list.setSelectedIndex(i);
        selectionChanged();
        autoSelect();
    }

    public Object getSelectedItem() {
        return list.getSelectedValue();
    }

    public Collection getSelectedItems() {
        return list.getSelectedValuesList();
    }

    public void setSelectedItem(Object item) {
        int i = model.indexOf(item);
        if (i < 0) {
            list.clearSelection();
        } else {
            list.setSelectedIndex(i);
            list.ensureIndexIsVisible(i);
        }
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        list.setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    protected Object itemAt(Point point) {
        int i = list.locationToIndex(point);
        Rectangle cell = i < 0 ? null : list.getCellBounds(i, i);
        return cell != null && cell.contains(point) ? model.getElementAt(i) : null;
    }

    protected void selectFirst() {
        if (model.getSize() > 0)
            list.setSelectedIndex(0);
    }
}
