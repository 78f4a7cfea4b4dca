// Stand-in for the torn framework's SetBasedListModel: a set's objects kept sorted by a comparator of a sort key function's results.
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractListModel;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class SetBasedListModel<T> extends AbstractListModel<T> implements ObjectListModel<T>, ObjectSetListener<T>, ObjectChangesListener<T> {

    private final ObjectSetModel<T> set;
    private final ObjectFunctionModel sortKey;
    private final Comparator comparator;
    private final List<T> items = new ArrayList<T>();
    private final Map<Object, Object> keys = new HashMap<Object, Object>();

    public SetBasedListModel(ObjectSetModel<T> set, ObjectFunctionModel sortKey, Comparator comparator) {
        this.set = set;
        this.sortKey = sortKey;
        this.comparator = comparator;
        set.addObjectSetListener(this);
        sortKey.addObjectChangesListener(this);
        contentChanged();
    }

    public int getSize() {
        return items.size();
    }

    public T getElementAt(int index) {
        return items.get(index);
    }

    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    public ObjectTransferState getObjectTransferState() {
        return set.getObjectTransferState();
    }

    public void addObjectTransferListener(ObjectTransferListener listener) {
        set.addObjectTransferListener(listener);
    }

    public void removeObjectTransferListener(ObjectTransferListener listener) {
        set.removeObjectTransferListener(listener);
    }

    private Object key(Object object) {
        try {
            return sortKey.getResult(object);
        } catch (ResultUnavailableException e) {
            return null;
        }
    }

    // after the last item whose key is not greater
    private int position(Object object) {
        Object key = keys.get(object);
        int low = 0, high = items.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (comparator.compare(keys.get(items.get(middle)), key) <= 0)
                low = middle + 1;
            else
                high = middle;
        }
        return low;
    }

    public void objectInserted(T object) {
        if (keys.containsKey(object))
            return;
        keys.put(object, key(object));
        int i = position(object);
        items.add(i, object);
        fireIntervalAdded(this, i, i);
    }

    public void objectRemoved(T object) {
        int i = items.indexOf(object);
        if (i < 0)
            return;
        items.remove(i);
        keys.remove(object);
        fireIntervalRemoved(this, i, i);
    }

    public void contentChanged() {
        for (T object : new ArrayList<T>(items))
            if (!set.contains(object))
                objectRemoved(object);
        for (T object : set.getObjects())
            objectInserted(object);
    }

    // a moved object is told as a change of the rows between its places, so list selections stay
    public void objectChanged(T object) {
        int from = items.indexOf(object);
        if (from < 0)
            return;
        items.remove(from);
        keys.put(object, key(object));
        int to = position(object);
        items.add(to, object);
        fireContentsChanged(this, Math.min(from, to), Math.max(from, to));
    }

    public void allObjectsChanged() {
        for (T object : items)
            keys.put(object, key(object));
        items.sort((a, b) -> comparator.compare(keys.get(a), keys.get(b)));
        if (!items.isEmpty())
            fireContentsChanged(this, 0, items.size() - 1);
    }
}
