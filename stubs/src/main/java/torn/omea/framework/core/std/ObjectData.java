// Stand-in for the torn framework's stored object: a read-only snapshot of a row's slot values.
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;

public class ObjectData implements OmeaObject, Serializable {

    private final OmeaObjectId id;
    private final HashMap<String, Object> values;

    public ObjectData(OmeaObjectId id, Map<String, Object> values) {
        this.id = id;
        this.values = new HashMap<String, Object>(values);
    }

    public OmeaObjectId getId() {
        return id;
    }

    public Object getAttribute(String slot) {
        return values.get(slot);
    }

    public OmeaObjectId getReference(String slot) {
        return (OmeaObjectId) values.get(slot);
    }

    public void setAttribute(String slot, Object value) {
        throw new UnsupportedOperationException("Read-only object " + id);
    }

    public void setReference(String slot, OmeaObjectId ref) {
        throw new UnsupportedOperationException("Read-only object " + id);
    }

    public boolean isPermanent() {
        return true;
    }

    public void makePermanent() {
        throw new UnsupportedOperationException("Read-only object " + id);
    }

    public void makeTransitory() {
        throw new UnsupportedOperationException("Read-only object " + id);
    }

    public String toString() {
        return id.toString();
    }
}
