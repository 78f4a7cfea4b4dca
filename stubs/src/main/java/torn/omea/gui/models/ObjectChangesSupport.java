// Stand-in for the torn framework's ObjectChangesSupport: keeps change listeners and tells them, on the event thread, of changed objects of its space.
package torn.omea.gui.models;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import torn.omea.gui.ObjectSpace;

public class ObjectChangesSupport<T> implements ObjectChangesModel<T>, ObjectChangesListener<T> {

    private final ObjectSpace space;
    private final List<ObjectChangesListener> listeners = new CopyOnWriteArrayList<ObjectChangesListener>();

    public ObjectChangesSupport(ObjectSpace space) {
        this.space = space;
    }

    public ObjectSpace getSpace() {
        return space;
    }

    public void addObjectChangesListener(ObjectChangesListener<T> listener) {
        listeners.add(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener<T> listener) {
        listeners.remove(listener);
    }

    public void objectChanged(final Object object) {
        if (!space.contains(object))
            return;
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> objectChanged(object));
            return;
        }
        for (ObjectChangesListener l : listeners)
            l.objectChanged(object);
    }

    public void allObjectsChanged() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::allObjectsChanged);
            return;
        }
        for (ObjectChangesListener l : listeners)
            l.allObjectsChanged();
    }
}
