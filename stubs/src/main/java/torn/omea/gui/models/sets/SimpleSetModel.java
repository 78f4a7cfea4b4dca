// Stand-in for the torn framework's SimpleSetModel: the ids a query selects from a context, selected anew after each commit touching its pool.
package torn.omea.gui.models.sets;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.Spaces;

public class SimpleSetModel extends AbstractSetModel<OmeaObjectId> implements OmeaObjectSetModel, ContextListener {

    private final OmeaContext context;
    private final OmeaPool pool;
    private final int limit;
    private Query filter;

    public SimpleSetModel(OmeaContext context, Query query) {
        this(context, query, 0, true, true);
    }

    // limit: at most that many objects (0: all); the two flags are accepted as given and not used
    public SimpleSetModel(OmeaContext context, Query query, int limit, boolean flag1, boolean flag2) {
        super(Spaces.omeaPool(query.getPool()));
        this.context = context;
        this.pool = query.getPool();
        this.limit = limit;
        this.filter = query;
        context.addContextListener(this);
        refresh();
    }

    public OmeaPool getPool() {
        return pool;
    }

    public OmeaContext getContext() {
        return context;
    }

    public void setFilter(Query query) {
        filter = query;
        refresh();
    }

    public void setEmptyFilter() {
        setFilter(null);
    }

    // selects the ids at once, in the calling thread
    public void refresh() {
        List<OmeaObjectId> ids = new ArrayList<OmeaObjectId>();
        if (filter != null)
            try {
                QueryResult result = context.select(filter);
                while (result.hasNext() && (limit == 0 || ids.size() < limit))
                    ids.add(result.next().getId());
            } catch (OmeaException e) {
                setTransferState(ObjectTransferState.FAILED);
                fireTransferError(e);
                return;
            }
        replace(ids);
        if (getObjectTransferState() != ObjectTransferState.READY)
            setTransferState(ObjectTransferState.READY);
    }

    // notices may come from a network thread: the set is selected anew on the event thread
    public void transactionCommited(TransactionNotice notice) {
        if (touches(notice.getCreatedObjects()) || touches(notice.getChangedObjects()) || touches(notice.getDeletedObjects()))
            EventQueue.invokeLater(this::refresh);
    }

    private boolean touches(Collection<OmeaObjectId> ids) {
        for (OmeaObjectId id : ids)
            if (id.getPool().equals(pool))
                return true;
        return false;
    }

    public void contextOpened() {
        EventQueue.invokeLater(this::refresh);
    }

    public void contextClosed() {
    }
}
