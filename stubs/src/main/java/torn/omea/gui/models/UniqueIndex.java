// Stand-in for the torn framework's UniqueIndex: finds the object of a set by its (unique) function value; rebuilt after changes.
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Map;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class UniqueIndex<K, V> implements ObjectSetListener<K>, ObjectChangesListener<K> {

    private final ObjectSetModel<K> set;
    private final ObjectFunctionModel<K, V> function;
    private Map<Object, K> index;

    public UniqueIndex(ObjectSetModel<K> set, ObjectFunctionModel<K, V> function) {
        this.set = set;
        this.function = function;
        set.addObjectSetListener(this);
        function.addObjectChangesListener(this);
    }

    public synchronized K getObjectForValue(Object value) {
        if (index == null) {
            index = new HashMap<Object, K>();
            for (K object : set.getObjects())
                try {
                    index.put(function.getResult(object), object);
                } catch (ResultUnavailableException e) {
                    // not indexed
                }
        }
        return index.get(value);
    }

    private synchronized void invalidate() {
        index = null;
    }

    public void contentChanged() {
        invalidate();
    }

    public void objectInserted(K object) {
        invalidate();
    }

    public void objectRemoved(K object) {
        invalidate();
    }

    public void objectChanged(K object) {
        invalidate();
    }

    public void allObjectsChanged() {
        invalidate();
    }
}
