// Stand-in for the torn framework's EditableContext: a context whose objects can be created, changed and deleted.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContext extends OmeaContext {

    OmeaObject getEditable(OmeaObjectId id) throws OmeaException;

    // a new transitory object: Queries.is(id) gives it that id, Queries.all(pool) a generated one
    OmeaObject newTransitoryObject(Query template) throws OmeaException;

    // failures are reported to the listeners' errorOccured
    void safepoint();

    void commit();

    void rollback();

    void addEditableContextListener(EditableContextListener listener);

    void removeEditableContextListener(EditableContextListener listener);
}
