// Stand-in for the torn framework's OmeaContext: reads objects and runs queries on a store, applies change sets to it.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ChangeSet;

public interface OmeaContext {

    OmeaMetaData getMetaData();

    // throws OmeaObjectDoesNotExistException when there is no such object
    OmeaObject get(OmeaObjectId id) throws OmeaException;

    // null when there is no such object and mustExist is false
    OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException;

    QueryResult select(Query query);

    // runs the query in the background and hands its objects to the monitor
    void selectLater(Query query, QueryMonitor monitor);

    void addContextListener(ContextListener listener);

    void removeContextListener(ContextListener listener);

    // a fresh id for a new row of a pool with generated keys
    OmeaObjectId newObjectId(OmeaPool pool) throws OmeaException;

    // applies all the changes at once (or none) and notifies the context listeners
    void commit(ChangeSet changes) throws OmeaException;
}
