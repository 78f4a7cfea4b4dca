// Stand-in for the torn framework's TransactionNotice: the ids that one commit created, changed and deleted.
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import torn.omea.framework.core.OmeaObjectId;

public class TransactionNotice implements Serializable {

    private final ArrayList<OmeaObjectId> created, changed, deleted;

    public TransactionNotice(Collection<OmeaObjectId> created, Collection<OmeaObjectId> changed, Collection<OmeaObjectId> deleted) {
        this.created = new ArrayList<OmeaObjectId>(created);
        this.changed = new ArrayList<OmeaObjectId>(changed);
        this.deleted = new ArrayList<OmeaObjectId>(deleted);
    }

    public Collection<OmeaObjectId> getCreatedObjects() {
        return created;
    }

    public Collection<OmeaObjectId> getChangedObjects() {
        return changed;
    }

    public Collection<OmeaObjectId> getDeletedObjects() {
        return deleted;
    }
}
