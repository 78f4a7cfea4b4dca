// Stand-in for the torn framework's CompoundListModel: several object lists shown one after another.
package torn.omea.gui.models.lists;

import java.util.Arrays;
import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;

public class CompoundListModel<T> extends AbstractListModel<T> implements ObjectListModel<T> {

    private final ObjectListModel[] lists;

    public CompoundListModel(ObjectListModel[] lists) {
        this.lists = lists;
        ListDataListener relay = new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                int offset = offset(e.getSource());
                fireIntervalAdded(CompoundListModel.this, offset + e.getIndex0(), offset + e.getIndex1());
            }

            public void intervalRemoved(ListDataEvent e) {
                int offset = offset(e.getSource());
                fireIntervalRemoved(CompoundListModel.this, offset + e.getIndex0(), offset + e.getIndex1());
            }

            public void contentsChanged(ListDataEvent e) {
                int offset = offset(e.getSource());
                if (e.getIndex0() >= 0 && e.getIndex1() >= e.getIndex0())
                    fireContentsChanged(CompoundListModel.this, offset + e.getIndex0(), offset + e.getIndex1());
            }
        };
        for (ObjectListModel l : lists)
            l.addListDataListener(relay);
    }

    private int offset(Object list) {
        int offset = 0;
        for (ObjectListModel l : lists) {
            if (l == list)
                break;
            offset += l.getSize();
        }
        return offset;
    }

    public int getSize() {
        return offset(null);
    }

    public T getElementAt(int index) {
        for (ObjectListModel l : lists) {
            if (index < l.getSize())
                return (T) l.getElementAt(index);
            index -= l.getSize();
        }
        throw new IndexOutOfBoundsException();
    }

    public int indexOf(Object object) {
        int offset = 0;
        for (ObjectListModel l : lists) {
            int i = l.indexOf(object);
            if (i >= 0)
                return offset + i;
            offset += l.getSize();
        }
        return -1;
    }

    public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.of(Arrays.<ObjectTransferModel>asList(lists));
    }

    public void addObjectTransferListener(ObjectTransferListener listener) {
        for (ObjectListModel l : lists)
            l.addObjectTransferListener(listener);
    }

    public void removeObjectTransferListener(ObjectTransferListener listener) {
        for (ObjectListModel l : lists)
            l.removeObjectTransferListener(listener);
    }
}
