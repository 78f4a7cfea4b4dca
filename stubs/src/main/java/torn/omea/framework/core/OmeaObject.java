// Stand-in for the torn framework's OmeaObject: the slot values of one row, as read or as edited in a transaction.
package torn.omea.framework.core;

public interface OmeaObject {

    OmeaObjectId getId();

    Object getAttribute(String slot);

    OmeaObjectId getReference(String slot);

    void setAttribute(String slot, Object value);

    void setReference(String slot, OmeaObjectId id);

    // a permanent object exists (or will exist after the commit); a transitory one does not
    boolean isPermanent();

    void makePermanent();

    void makeTransitory();
}
