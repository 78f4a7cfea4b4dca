// Stand-in for the torn framework's set base: content, listeners and transfer state; derived sets follow their sources.
package torn.omea.gui.models.sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;

public abstract class AbstractSetModel<T> implements ObjectSetModel<T> {

    private final ObjectSpace space;
    private final Set<T> objects = new LinkedHashSet<T>();
    private final List<ObjectSetListener<T>> listeners = new CopyOnWriteArrayList<ObjectSetListener<T>>();
    private final List<ObjectTransferListener> transferListeners = new CopyOnWriteArrayList<ObjectTransferListener>();
    private ObjectTransferState state = ObjectTransferState.READY;
    // the sets this one is derived from, and the listener that follows them
    protected final List<ObjectSetModel> sources = new ArrayList<ObjectSetModel>();
    private final Follower follower = new Follower();

    protected AbstractSetModel(ObjectSpace space) {
        this.space = space;
    }

    public ObjectSpace getSpace() {
        return space;
    }

    public boolean contains(Object object) {
        return objects.contains(object);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public Collection<T> getObjects() {
        return new ArrayList<T>(objects);
    }

    public void addObjectSetListener(ObjectSetListener<T> listener) {
        listeners.add(listener);
    }

    public void removeObjectSetListener(ObjectSetListener<T> listener) {
        listeners.remove(listener);
    }

    public void refresh() {
        for (ObjectSetModel source : sources)
            source.refresh();
    }

    public ObjectTransferState getObjectTransferState() {
        return state;
    }

    public void addObjectTransferListener(ObjectTransferListener listener) {
        transferListeners.add(listener);
    }

    public void removeObjectTransferListener(ObjectTransferListener listener) {
        transferListeners.remove(listener);
    }

    protected void insert(T object) {
        if (objects.add(object))
            for (ObjectSetListener<T> l : listeners)
                l.objectInserted(object);
    }

    protected void delete(T object) {
        if (objects.remove(object))
            for (ObjectSetListener<T> l : listeners)
                l.objectRemoved(object);
    }

    // tells the listeners of each object that left and each that came
    protected void replace(Collection<? extends T> content) {
        Set<T> next = new LinkedHashSet<T>(content);
        for (T object : new ArrayList<T>(objects))
            if (!next.contains(object))
                delete(object);
        for (T object : next)
            insert(object);
    }

    protected void setTransferState(ObjectTransferState state) {
        this.state = state;
        for (ObjectTransferListener l : transferListeners)
            l.transferStateChanged();
    }

    protected void fireTransferError(OmeaException error) {
        for (ObjectTransferListener l : transferListeners)
            l.transferError(error);
    }

    // derived sets: rebuilt on every change of their sources and functions, in their sources' transfer state
    protected void rebuild() {
    }

    protected void follow(ObjectSetModel source) {
        sources.add(source);
        source.addObjectSetListener(follower);
        source.addObjectTransferListener(follower);
        state = ObjectTransferState.of(sources);
    }

    protected void unfollow(ObjectSetModel source) {
        sources.remove(source);
        source.removeObjectSetListener(follower);
        source.removeObjectTransferListener(follower);
    }

    protected void follow(ObjectFunctionModel function) {
        function.addObjectChangesListener(follower);
    }

    private class Follower implements ObjectSetListener, ObjectChangesListener, ObjectTransferListener {
        public void contentChanged() {
            rebuild();
        }

        public void objectInserted(Object object) {
            rebuild();
        }

        public void objectRemoved(Object object) {
            rebuild();
        }

        public void objectChanged(Object object) {
            rebuild();
        }

        public void allObjectsChanged() {
            rebuild();
        }

        public void transferStateChanged() {
            setTransferState(ObjectTransferState.of(sources));
        }

        public void transferError(OmeaException error) {
            fireTransferError(error);
        }
    }
}
