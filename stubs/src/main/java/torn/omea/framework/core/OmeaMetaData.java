// Stand-in for the torn framework's metadata: the pools of one data model, declared once and shared by both sides.
package torn.omea.framework.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class OmeaMetaData {

    private static final Map<String, OmeaMetaData> registry = new HashMap<String, OmeaMetaData>();

    private final String name;
    private final Map<String, OmeaPool> pools = new LinkedHashMap<String, OmeaPool>();

    // the name identifies the model on the wire; the latest metadata of a name is the one pools resolve to
    public OmeaMetaData(String name) {
        this.name = name;
        synchronized (registry) {
            registry.put(name, this);
        }
    }

    public static OmeaMetaData named(String name) {
        synchronized (registry) {
            return registry.get(name);
        }
    }

    public String getName() {
        return name;
    }

    public SimplePool addSimplePool(String id, Class keyClass) {
        SimplePool pool = new SimplePool(this, id, keyClass);
        pools.put(id, pool);
        return pool;
    }

    public PairPool addPairPool(String id, String leftSlot, String leftPool, String rightSlot, String rightPool) {
        PairPool pool = new PairPool(this, id, leftSlot, leftPool, rightSlot, rightPool);
        pools.put(id, pool);
        return pool;
    }

    public OmeaPool getPool(String id) {
        return pools.get(id);
    }
}
