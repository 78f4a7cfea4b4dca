// Stand-in for the torn framework's store: pools of rows held in memory; evaluates queries, applies change sets atomically.
package torn.omea.framework.core.std;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ListQueryResult;

public class MemoryContext extends AbstractContext {

    private final Map<OmeaPool, LinkedHashMap<OmeaObjectId, HashMap<String, Object>>> rows = new HashMap<OmeaPool, LinkedHashMap<OmeaObjectId, HashMap<String, Object>>>();
    private final Map<OmeaPool, Long> lastKeys = new HashMap<OmeaPool, Long>();

    public MemoryContext(OmeaMetaData metaData) {
        super(metaData);
    }

    private LinkedHashMap<OmeaObjectId, HashMap<String, Object>> table(OmeaPool pool) {
        LinkedHashMap<OmeaObjectId, HashMap<String, Object>> table = rows.get(pool);
        if (table == null)
            rows.put(pool, table = new LinkedHashMap<OmeaObjectId, HashMap<String, Object>>());
        return table;
    }

    public synchronized OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        HashMap<String, Object> row = id == null ? null : table(id.getPool()).get(id);
        if (row == null && mustExist)
            throw new OmeaObjectDoesNotExistException(id);
        return row == null ? null : new ObjectData(id, row);
    }

    public QueryResult select(Query query) {
        try {
            return new ListQueryResult(selectList(query));
        } catch (OmeaException e) {
            return new ListQueryResult(e);
        }
    }

    public synchronized List<ObjectData> selectList(Query query) throws OmeaException {
        List<ObjectData> result = new ArrayList<ObjectData>();
        Collection<OmeaObjectId> ids = query.getCandidates();
        if (ids == null)
            ids = query.getPool() == null ? new ArrayList<OmeaObjectId>() : new ArrayList<OmeaObjectId>(table(query.getPool()).keySet());
        for (OmeaObjectId id : ids) {
            HashMap<String, Object> row = table(id.getPool()).get(id);
            if (row != null && query.accepts(this, id))
                result.add(new ObjectData(id, row));
        }
        return result;
    }

    public synchronized OmeaObjectId newObjectId(OmeaPool pool) throws OmeaException {
        if (!(pool instanceof SimplePool) || ((SimplePool) pool).getKeyClass() != Long.class)
            throw new OmeaException("Pool " + pool.getId() + " has no generated keys");
        long key = lastKeys.containsKey(pool) ? lastKeys.get(pool) : 0;
        for (OmeaObjectId id : table(pool).keySet())
            key = Math.max(key, (Long) ((SimplePool.Id) id).getKey());
        lastKeys.put(pool, ++key);
        return ((SimplePool) pool).getObjectId(key);
    }

    public void commit(ChangeSet changes) throws OmeaException {
        TransactionNotice notice;
        synchronized (this) {
            check(changes);
            LinkedHashSet<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();
            for (OmeaObjectId id : changes.deleted)
                collectDeleted(id, deleted);
            checkReferences(changes, deleted);
            for (OmeaObjectId id : deleted)
                table(id.getPool()).remove(id);
            for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.created.entrySet())
                table(e.getKey().getPool()).put(e.getKey(), new HashMap<String, Object>(e.getValue()));
            for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.changed.entrySet())
                table(e.getKey().getPool()).get(e.getKey()).putAll(e.getValue());

            LinkedHashSet<OmeaObjectId> created = new LinkedHashSet<OmeaObjectId>(changes.created.keySet());
            LinkedHashSet<OmeaObjectId> changed = new LinkedHashSet<OmeaObjectId>(changes.changed.keySet());
            for (OmeaObjectId id : changes.created.keySet())
                if (deleted.remove(id)) {
                    created.remove(id);
                    changed.add(id);
                }
            changed.removeAll(created);
            notice = new TransactionNotice(created, changed, deleted);
        }
        fireTransactionCommited(notice);
    }

    // a deleted row takes with it the rows its owned references name and the pair rows that name it
    private void collectDeleted(OmeaObjectId id, Collection<OmeaObjectId> deleted) {
        HashMap<String, Object> row = table(id.getPool()).get(id);
        if (row == null || !deleted.add(id))
            return;
        for (String slot : id.getPool().getSlotCollection())
            if (id.getPool().isReference(slot) && id.getPool().isOwnedReference(slot) && row.get(slot) != null)
                collectDeleted((OmeaObjectId) row.get(slot), deleted);
        for (OmeaPool pool : new ArrayList<OmeaPool>(rows.keySet()))
            if (pool instanceof PairPool)
                for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : table(pool).entrySet())
                    if (e.getValue().containsValue(id))
                        deleted.add(e.getKey());
    }

    // refuses, as a database's foreign keys would, a delete that leaves a row referring to a deleted one
    private void checkReferences(ChangeSet changes, Collection<OmeaObjectId> deleted) throws OmeaException {
        if (deleted.isEmpty())
            return;
        Map<OmeaObjectId, HashMap<String, Object>> remaining = new LinkedHashMap<OmeaObjectId, HashMap<String, Object>>();
        for (LinkedHashMap<OmeaObjectId, HashMap<String, Object>> table : rows.values())
            for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : table.entrySet())
                if (!deleted.contains(e.getKey()))
                    remaining.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
        for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.created.entrySet())
            remaining.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
        for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.changed.entrySet())
            remaining.get(e.getKey()).putAll(e.getValue());
        for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : remaining.entrySet())
            for (String slot : e.getKey().getPool().getSlotCollection()) {
                Object target = e.getValue().get(slot);
                if (e.getKey().getPool().isReference(slot) && deleted.contains(target) && !remaining.containsKey(target))
                    throw new OmeaException("Cannot delete " + describe((OmeaObjectId) target) + ": "
                            + describe(e.getKey()) + " refers to it (" + slot + ")");
            }
    }

    private String describe(OmeaObjectId id) {
        HashMap<String, Object> row = table(id.getPool()).get(id);
        Object name = row == null ? null : row.get(row.containsKey("name") ? "name" : "code");
        return id + (name == null ? "" : " \"" + name + "\"");
    }

    private void check(ChangeSet changes) throws OmeaException {
        for (OmeaObjectId id : changes.deleted)
            if (!table(id.getPool()).containsKey(id))
                throw new OmeaObjectDoesNotExistException(id);
        for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.created.entrySet()) {
            OmeaObjectId id = e.getKey();
            if (table(id.getPool()).containsKey(id) && !changes.deleted.contains(id))
                throw new OmeaException("Object already exists: " + id);
            if (id instanceof SimplePool.Id && !((SimplePool.Id) id).getPool().getKeyClass().isInstance(((SimplePool.Id) id).getKey()))
                throw new OmeaException("Wrong key class: " + id);
            checkSlots(id, e.getValue());
        }
        for (Map.Entry<OmeaObjectId, HashMap<String, Object>> e : changes.changed.entrySet()) {
            OmeaObjectId id = e.getKey();
            if (!changes.created.containsKey(id) && (!table(id.getPool()).containsKey(id) || changes.deleted.contains(id)))
                throw new OmeaObjectDoesNotExistException(id);
            checkSlots(id, e.getValue());
        }
    }

    private void checkSlots(OmeaObjectId id, Map<String, Object> values) throws OmeaException {
        for (String slot : values.keySet())
            if (!id.getPool().getSlotCollection().contains(slot))
                throw new OmeaException("No slot " + slot + " in pool " + id.getPool().getId());
    }
}
