// Stand-in for the torn framework's SetBasedTreeModel: a set's objects as a tree by a parent function (orphans under the root), siblings sorted by key.
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class SetBasedTreeModel extends StaticTreeModel implements ObjectSetListener, ObjectChangesListener {

    private final ObjectSetModel set;
    private final ObjectFunctionModel parent, sortKey;
    private final Map<Object, Object> keys = new HashMap<Object, Object>();
    private final Map<Object, Object> parentResults = new HashMap<Object, Object>();

    public SetBasedTreeModel(ObjectSetModel set, ObjectFunctionModel parent, ObjectFunctionModel sortKey, Comparator comparator) {
        super(comparator);
        this.set = set;
        this.parent = parent;
        this.sortKey = sortKey;
        set.addObjectSetListener(this);
        parent.addObjectChangesListener(this);
        sortKey.addObjectChangesListener(this);
        contentChanged();
    }

    // objects whose key is unavailable go last
    protected int compare(Object a, Object b) {
        Object x = keys.get(a), y = keys.get(b);
        return x != null && y != null ? sorter.compare(x, y) : (x == null ? 1 : 0) - (y == null ? 1 : 0);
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

    private static Object result(ObjectFunctionModel function, Object object) {
        try {
            return function.getResult(object);
        } catch (ResultUnavailableException e) {
            return null;
        }
    }

    private Object placeOf(Object object) {
        Object p = parentResults.get(object);
        return p != null && set.contains(p) ? p : ROOT;
    }

    private void evaluate(Object object) {
        keys.put(object, result(sortKey, object));
        parentResults.put(object, result(parent, object));
    }

    public void objectInserted(Object object) {
        if (keys.containsKey(object))
            return;
        evaluate(object);
        addChild(placeOf(object), object);
        // objects that waited at the root for this parent
        for (Object orphan : new ArrayList<Object>(children(ROOT)))
            if (Objects.equals(parentResults.get(orphan), object)) {
                detach(orphan);
                addChild(object, orphan);
            }
    }

    public void objectRemoved(Object object) {
        if (!keys.containsKey(object))
            return;
        ArrayList<Object> orphans = new ArrayList<Object>(children(object));
        for (Object orphan : orphans)
            detach(orphan);
        remove(object);
        keys.remove(object);
        parentResults.remove(object);
        for (Object orphan : orphans)
            addChild(ROOT, orphan);
    }

    public void contentChanged() {
        for (Object object : new ArrayList<Object>(keys.keySet()))
            if (!set.contains(object))
                objectRemoved(object);
        for (Object object : set.getObjects())
            objectInserted(object);
    }

    public void objectChanged(Object object) {
        if (!keys.containsKey(object))
            return;
        evaluate(object);
        Object place = placeOf(object);
        if (place.equals(getParent(object))) {
            refreshObject(object);
        } else {
            detach(object);
            addChild(place, object);
        }
    }

    public void allObjectsChanged() {
        for (Object object : new ArrayList<Object>(keys.keySet()))
            objectChanged(object);
    }
}
