// Stand-in for the torn framework's context base: listeners, background queries and reads by id.
package torn.omea.framework.core.std;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.utils.Threads;

public abstract class AbstractContext implements OmeaContext {

    protected final OmeaMetaData metaData;
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

    protected AbstractContext(OmeaMetaData metaData) {
        this.metaData = metaData;
    }

    public OmeaMetaData getMetaData() {
        return metaData;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public void selectLater(final Query query, final QueryMonitor monitor) {
        Threads.startAsynchronous(true, new Runnable() {
            public void run() {
                try {
                    QueryResult result = select(query);
                    while (result.hasNext())
                        monitor.performObject(result.next());
                    monitor.queryCompleted();
                } catch (OmeaException e) {
                    monitor.queryError(e);
                }
            }
        });
    }

    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }

    public void removeContextListener(ContextListener listener) {
        listeners.remove(listener);
    }

    protected void fireTransactionCommited(TransactionNotice notice) {
        for (ContextListener l : listeners)
            l.transactionCommited(notice);
    }

    protected void fireContextOpened() {
        for (ContextListener l : listeners)
            l.contextOpened();
    }

    protected void fireContextClosed() {
        for (ContextListener l : listeners)
            l.contextClosed();
    }
}
