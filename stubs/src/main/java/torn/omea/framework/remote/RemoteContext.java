// Stand-in for the torn framework's client context: reads, queries and commits over a client's calls to a data service,
// keeps the objects it read until the server's commit notices say they changed.
package torn.omea.framework.remote;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.core.std.ObjectData;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ListQueryResult;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.net.GenericClient;
import torn.omea.net.NotificationConsumer;

public class RemoteContext extends AbstractContext implements NotificationConsumer {

    private final String service;
    private volatile Client client;
    private final Map<OmeaObjectId, OmeaObject> cache = new ConcurrentHashMap<OmeaObjectId, OmeaObject>();

    public RemoteContext(OmeaMetaData metaData, String service) {
        super(metaData);
        this.service = service;
    }

    // starts working over the client and reading the service's commit notices
    public void connect(GenericClient client) {
        this.client = client;
        cache.clear();
        client.setReaderForService(service, this);
    }

    public void disconnect() {
        client = null;
        cache.clear();
        fireContextClosed();
    }

    private Object ask(Object... request) throws OmeaException {
        Client c = client;
        if (c == null)
            throw OmeaErrors.contextNotConnected();
        Call call = c.newCall(service);
        try {
            call.say(request);
            Object reply = call.listenTo();
            if (reply instanceof OmeaException)
                throw (OmeaException) reply;
            if (reply instanceof Throwable)
                throw new OmeaException((Throwable) reply);
            return reply;
        } finally {
            c.finishCall(call);
        }
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        OmeaObject object = id == null ? null : cache.get(id);
        if (object == null && id != null) {
            object = (OmeaObject) ask(ContextService.GET, id);
            if (object != null)
                cache.put(id, object);
        }
        if (object == null && mustExist)
            throw new OmeaObjectDoesNotExistException(id);
        return object;
    }

    public QueryResult select(Query query) {
        try {
            List<ObjectData> objects = (List<ObjectData>) ask(ContextService.SELECT, query);
            for (ObjectData o : objects)
                cache.put(o.getId(), o);
            return new ListQueryResult(objects);
        } catch (OmeaException e) {
            return new ListQueryResult(e);
        }
    }

    public OmeaObjectId newObjectId(OmeaPool pool) throws OmeaException {
        return (OmeaObjectId) ask(ContextService.NEW_ID, pool);
    }

    // the listeners hear of the commit from the server's notice, as every other client does
    public void commit(ChangeSet changes) throws OmeaException {
        try {
            ask(ContextService.COMMIT, changes);
        } finally {
            cache.keySet().removeAll(changes.deleted);
            cache.keySet().removeAll(changes.created.keySet());
            cache.keySet().removeAll(changes.changed.keySet());
        }
    }

    public void subscriptionStarted() {
        cache.clear();
        fireContextOpened();
    }

    public void subscriptionStoped() {
        cache.clear();
        fireContextClosed();
    }

    public void consumeNotification(Object message) {
        TransactionNotice notice = (TransactionNotice) message;
        cache.keySet().removeAll(notice.getCreatedObjects());
        cache.keySet().removeAll(notice.getChangedObjects());
        cache.keySet().removeAll(notice.getDeletedObjects());
        fireTransactionCommited(notice);
    }
}
