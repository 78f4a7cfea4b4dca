// Stand-in for the torn framework's TransactionContext: collects creations, changes and deletions over a context
// and commits them to it at once as one change set.
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.utils.ListQueryResult;

public class TransactionContext implements EditableContext {

    private final OmeaContext base;
    private final LinkedHashMap<OmeaObjectId, Item> items = new LinkedHashMap<OmeaObjectId, Item>();
    private final List<EditableContextListener> listeners = new CopyOnWriteArrayList<EditableContextListener>();

    public TransactionContext(OmeaContext base) {
        this.base = base;
    }

    // an object as this transaction sees it; the slot values are kept whole, the changed slots are marked
    private class Item implements OmeaObject {
        final OmeaObjectId id;
        final boolean existed;
        boolean permanent;
        final HashMap<String, Object> values;
        final Set<String> dirty = new HashSet<String>();

        Item(OmeaObjectId id, boolean existed, HashMap<String, Object> values) {
            this.id = id;
            this.existed = existed;
            this.permanent = existed;
            this.values = values;
        }

        public OmeaObjectId getId() {
            return id;
        }

        public Object getAttribute(String slot) {
            synchronized (TransactionContext.this) {
                return values.get(slot);
            }
        }

        public OmeaObjectId getReference(String slot) {
            return (OmeaObjectId) getAttribute(slot);
        }

        public void setAttribute(String slot, Object value) {
            synchronized (TransactionContext.this) {
                values.put(slot, value);
                dirty.add(slot);
            }
            changed(id);
        }

        public void setReference(String slot, OmeaObjectId ref) {
            setAttribute(slot, ref);
        }

        public boolean isPermanent() {
            return permanent;
        }

        public void makePermanent() {
            if (permanent)
                return;
            permanent = true;
            OmeaPool pool = id.getPool();
            if (!existed)
                for (String slot : pool.getSlotCollection())
                    if (pool.isReference(slot) && pool.isOwnedReference(slot)) {
                        OmeaObjectId owned = ((SimplePool) pool.getReferencedPool(slot)).getObjectId(((SimplePool.Id) id).getKey());
                        newItem(owned).makePermanent();
                        values.put(slot, owned);
                    }
            changed(id);
        }

        public void makeTransitory() {
            permanent = false;
            changed(id);
        }

        public String toString() {
            return id.toString();
        }
    }

    private synchronized Item newItem(OmeaObjectId id) {
        Item item = items.get(id);
        if (item == null || item.existed || item.permanent)
            items.put(id, item = new Item(id, false, new HashMap<String, Object>(id.getPool().initialValues(id))));
        return item;
    }

    public OmeaMetaData getMetaData() {
        return base.getMetaData();
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        Item item;
        synchronized (this) {
            item = items.get(id);
        }
        if (item == null)
            return base.get(id, mustExist);
        if (!item.permanent && mustExist)
            throw new OmeaObjectDoesNotExistException(id);
        return item.permanent ? item : null;
    }

    public OmeaObject getEditable(OmeaObjectId id) throws OmeaException {
        synchronized (this) {
            Item item = items.get(id);
            if (item != null)
                return item;
        }
        OmeaObject object = base.get(id, true);
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (String slot : id.getPool().getSlotCollection())
            values.put(slot, id.getPool().isAttribute(slot) ? object.getAttribute(slot) : object.getReference(slot));
        synchronized (this) {
            Item item = items.get(id);
            if (item == null)
                items.put(id, item = new Item(id, true, values));
            return item;
        }
    }

    public OmeaObject newTransitoryObject(Query template) throws OmeaException {
        OmeaObjectId id;
        if (template.getCandidates() != null && template.getCandidates().size() == 1)
            id = template.getCandidates().iterator().next();
        else
            id = base.newObjectId(template.getPool());
        return newItem(id);
    }

    public QueryResult select(Query query) {
        try {
            List<OmeaObject> result = new ArrayList<OmeaObject>();
            Set<OmeaObjectId> seen = new HashSet<OmeaObjectId>();
            List<Item> pending;
            synchronized (this) {
                pending = new ArrayList<Item>(items.values());
            }
            QueryResult r = base.select(query);
            while (r.hasNext()) {
                OmeaObject o = r.next();
                seen.add(o.getId());
                Item item;
                synchronized (this) {
                    item = items.get(o.getId());
                }
                if (item == null)
                    result.add(o);
                else if (item.permanent && query.accepts(this, item.id))
                    result.add(item);
            }
            for (Item item : pending)
                if (item.permanent && !seen.contains(item.id) && (!item.existed || !item.dirty.isEmpty()) && query.accepts(this, item.id))
                    result.add(item);
            return new ListQueryResult(result);
        } catch (OmeaException e) {
            return new ListQueryResult(e);
        }
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        QueryResult result = select(query);
        try {
            while (result.hasNext())
                monitor.performObject(result.next());
            monitor.queryCompleted();
        } catch (OmeaException e) {
            monitor.queryError(e);
        }
    }

    public void addContextListener(ContextListener listener) {
        base.addContextListener(listener);
    }

    public void removeContextListener(ContextListener listener) {
        base.removeContextListener(listener);
    }

    public OmeaObjectId newObjectId(OmeaPool pool) throws OmeaException {
        return base.newObjectId(pool);
    }

    // takes the changes of a nested transaction as its own
    public void commit(ChangeSet changes) throws OmeaException {
        for (OmeaObjectId id : changes.deleted)
            getEditable(id).makeTransitory();
        for (OmeaObjectId id : changes.created.keySet()) {
            Item item = newItem(id);
            item.permanent = true;
            item.values.putAll(changes.created.get(id));
        }
        for (OmeaObjectId id : changes.changed.keySet())
            for (String slot : changes.changed.get(id).keySet())
                getEditable(id).setAttribute(slot, changes.changed.get(id).get(slot));
    }

    public synchronized ChangeSet getChanges() {
        ChangeSet changes = new ChangeSet();
        for (Item item : items.values()) {
            if (item.existed && !item.permanent)
                changes.deleted.add(item.id);
            else if (!item.existed && item.permanent)
                changes.created.put(item.id, new HashMap<String, Object>(item.values));
            else if (item.existed && !item.dirty.isEmpty()) {
                HashMap<String, Object> slots = new HashMap<String, Object>();
                for (String slot : item.dirty)
                    slots.put(slot, item.values.get(slot));
                changes.changed.put(item.id, slots);
            }
        }
        return changes;
    }

    // checks now what the commit would refuse: new objects whose ids are taken
    public void safepoint() {
        try {
            for (OmeaObjectId id : getChanges().created.keySet())
                if (base.get(id, false) != null)
                    throw new OmeaException("Object already exists: " + id);
        } catch (OmeaException e) {
            fireError(e);
        }
    }

    public void commit() {
        try {
            ChangeSet changes = getChanges();
            if (!changes.isEmpty())
                base.commit(changes);
            synchronized (this) {
                items.clear();
            }
        } catch (OmeaException e) {
            fireError(e);
            return;
        }
        for (EditableContextListener l : listeners)
            l.changesCommited(this);
        fireStateChanged();
    }

    public void rollback() {
        synchronized (this) {
            if (items.isEmpty())
                return;
            items.clear();
        }
        for (EditableContextListener l : listeners)
            l.changesCanceled(this);
        fireStateChanged();
    }

    public void dispose() {
        synchronized (this) {
            items.clear();
        }
        listeners.clear();
    }

    public void addEditableContextListener(EditableContextListener listener) {
        listeners.add(listener);
    }

    public void removeEditableContextListener(EditableContextListener listener) {
        listeners.remove(listener);
    }

    private void changed(OmeaObjectId id) {
        for (EditableContextListener l : listeners)
            l.objectChanged(this, id);
        fireStateChanged();
    }

    private void fireStateChanged() {
        for (EditableContextListener l : listeners)
            l.stateChanged(this);
    }

    protected void fireError(OmeaException e) {
        for (EditableContextListener l : listeners)
            l.errorOccured(this, e);
    }
}
