// Stand-in for the torn framework's OmeaPoolSpace: the space of the ids of one Omea pool.
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class OmeaPoolSpace implements ObjectSpace {

    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool) {
        this.pool = pool;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public boolean contains(Object object) {
        return object instanceof OmeaObjectId && ((OmeaObjectId) object).getPool().equals(pool);
    }
}
