// Stand-in for the torn framework's change set: the creations, slot changes and deletions of one transaction.
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import torn.omea.framework.core.OmeaObjectId;

public class ChangeSet implements Serializable {

    // applied in this order: deletions, creations (all slot values), changes (changed slot values)
    public final LinkedHashSet<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();
    public final LinkedHashMap<OmeaObjectId, HashMap<String, Object>> created = new LinkedHashMap<OmeaObjectId, HashMap<String, Object>>();
    public final LinkedHashMap<OmeaObjectId, HashMap<String, Object>> changed = new LinkedHashMap<OmeaObjectId, HashMap<String, Object>>();

    public boolean isEmpty() {
        return deleted.isEmpty() && created.isEmpty() && changed.isEmpty();
    }
}
