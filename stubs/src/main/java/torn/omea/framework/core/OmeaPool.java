// Stand-in for the torn framework's OmeaPool: a declared kind of rows with attribute and reference slots.
package torn.omea.framework.core;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OmeaPool implements Serializable {

    // one slot: an attribute (value class) or a reference (target pool id)
    protected static class Slot {
        public Class attributeClass;
        public String target;
        public boolean readonly;
        public boolean owned;
    }

    private final OmeaMetaData metaData;
    private final String id;
    protected final Map<String, Slot> slots = new LinkedHashMap<String, Slot>();

    protected OmeaPool(OmeaMetaData metaData, String id) {
        this.metaData = metaData;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // declares an attribute slot
    public OmeaPool attribute(String name, Class valueClass, boolean readonly) {
        Slot slot = new Slot();
        slot.attributeClass = valueClass;
        slot.readonly = readonly;
        slots.put(name, slot);
        return this;
    }

    // declares a reference slot to a row of the pool with the given id
    public OmeaPool reference(String name, String targetPool) {
        return reference(name, targetPool, false, false);
    }

    protected OmeaPool reference(String name, String targetPool, boolean readonly, boolean owned) {
        Slot slot = new Slot();
        slot.target = targetPool;
        slot.readonly = readonly;
        slot.owned = owned;
        slots.put(name, slot);
        return this;
    }

    public Collection<String> getSlotCollection() {
        return slots.keySet();
    }

    public boolean isSlotReadonly(String slot) {
        return slot(slot).readonly;
    }

    public boolean isAttribute(String slot) {
        Slot s = slots.get(slot);
        return s != null && s.target == null;
    }

    public boolean isReference(String slot) {
        Slot s = slots.get(slot);
        return s != null && s.target != null;
    }

    // true for a reference to a row that is created and deleted with this one (same key)
    public boolean isOwnedReference(String slot) {
        return slot(slot).owned;
    }

    public Class getAttributeClass(String slot) {
        return slot(slot).attributeClass;
    }

    public OmeaPool getReferencedPool(String slot) {
        return metaData.getPool(slot(slot).target);
    }

    private Slot slot(String name) {
        Slot s = slots.get(name);
        if (s == null)
            throw new IllegalArgumentException("No slot " + name + " in pool " + id);
        return s;
    }

    // the values that a new row with this id starts with
    public Map<String, Object> initialValues(OmeaObjectId objectId) {
        return new LinkedHashMap<String, Object>();
    }

    public boolean equals(Object o) {
        return o instanceof OmeaPool && o.getClass() == getClass() && ((OmeaPool) o).id.equals(id)
                && ((OmeaPool) o).metaData.getName().equals(metaData.getName());
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }

    // pools travel as (metadata name, pool id) and resolve to the declared pool on the other side
    protected Object writeReplace() {
        return new Ref(metaData.getName(), id);
    }

    private static class Ref implements Serializable {
        private final String metaData, pool;

        Ref(String metaData, String pool) {
            this.metaData = metaData;
            this.pool = pool;
        }

        private Object readResolve() throws ObjectStreamException {
            OmeaMetaData m = OmeaMetaData.named(metaData);
            OmeaPool p = m == null ? null : m.getPool(pool);
            if (p == null)
                throw new InvalidObjectException("Unknown pool " + metaData + "/" + pool);
            return p;
        }
    }
}
