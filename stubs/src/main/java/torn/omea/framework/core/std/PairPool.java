// Stand-in for the torn framework's PairPool: a pool whose rows link a row of one pool with a row of another.
package torn.omea.framework.core.std;

import java.util.Map;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class PairPool extends OmeaPool {

    private final String leftSlot, rightSlot;

    public PairPool(OmeaMetaData metaData, String id, String leftSlot, String leftPool, String rightSlot, String rightPool) {
        super(metaData, id);
        this.leftSlot = leftSlot;
        this.rightSlot = rightSlot;
        reference(leftSlot, leftPool, true, false);
        reference(rightSlot, rightPool, true, false);
    }

    public OmeaPool getLeftPool() {
        return getReferencedPool(leftSlot);
    }

    public OmeaPool getRightPool() {
        return getReferencedPool(rightSlot);
    }

    public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
        return new Id(this, left, right);
    }

    public Map<String, Object> initialValues(OmeaObjectId objectId) {
        Map<String, Object> values = super.initialValues(objectId);
        values.put(leftSlot, ((Id) objectId).getLeft());
        values.put(rightSlot, ((Id) objectId).getRight());
        return values;
    }

    public static class Id implements OmeaObjectId {
        private final PairPool pool;
        private final OmeaObjectId left, right;

        Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
            this.pool = pool;
            this.left = left;
            this.right = right;
        }

        public PairPool getPool() {
            return pool;
        }

        public OmeaObjectId getLeft() {
            return left;
        }

        public OmeaObjectId getRight() {
            return right;
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool.equals(pool) && ((Id) o).left.equals(left) && ((Id) o).right.equals(right);
        }

        public int hashCode() {
            return (pool.hashCode() * 31 + left.hashCode()) * 31 + right.hashCode();
        }

        public String toString() {
            return pool.getId() + ":" + left + "/" + right;
        }
    }
}
