// Stand-in for the torn framework's DataModels: list and combo box models over arrays and list models.
package torn.gui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class DataModels {
    public static ComboBoxModel createComboBoxModel(Object[] items) {
        return new DefaultComboBoxModel(items);
    }

    // A combo box model showing a list model and following its changes.
    public static ComboBoxModel createComboBoxModel(final ListModel list) {
        class ListComboBoxModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
            private Object selected;

            public int getSize() {
                return list.getSize();
            }

            public Object getElementAt(int index) {
                return list.getElementAt(index);
            }

            public void setSelectedItem(Object item) {
                selected = item;
                fireContentsChanged(this, -1, -1);
            }

            public Object getSelectedItem() {
                return selected;
            }

            public void intervalAdded(ListDataEvent e) {
                fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
            }

            public void contentsChanged(ListDataEvent e) {
                fireContentsChanged(this, e.getIndex0(), e.getIndex1());
            }
        }
        ListComboBoxModel model = new ListComboBoxModel();
        list.addListDataListener(model);
        return model;
    }

    public static ListModel createListModel(final Object[] items) {
        return new AbstractListModel() {
            public int getSize() {
                return items.length;
            }

            public Object getElementAt(int index) {
                return items[index];
            }
        };
    }
}
