// Stand-in for the torn framework's SimplePool: a pool whose rows are identified by one key value.
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class SimplePool extends OmeaPool {

    private final Class keyClass;

    public SimplePool(OmeaMetaData metaData, String id, Class keyClass) {
        super(metaData, id);
        this.keyClass = keyClass;
    }

    // declares a readonly reference to the row with the same key in the target pool, made and deleted with this row
    public SimplePool ownedReference(String name, String targetPool) {
        reference(name, targetPool, true, true);
        return this;
    }

    public Class getKeyClass() {
        return keyClass;
    }

    public Id getObjectId(Object key) {
        if (keyClass == Long.class && key instanceof Number && !(key instanceof Long))
            key = ((Number) key).longValue();
        return new Id(this, key);
    }

    public static class Id implements OmeaObjectId {
        private final SimplePool pool;
        private final Object key;

        Id(SimplePool pool, Object key) {
            this.pool = pool;
            this.key = key;
        }

        public SimplePool getPool() {
            return pool;
        }

        public Object getKey() {
            return key;
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool.equals(pool) && ((Id) o).key.equals(key);
        }

        public int hashCode() {
            return pool.hashCode() * 31 + key.hashCode();
        }

        public String toString() {
            return pool.getId() + ":" + key;
        }
    }
}
