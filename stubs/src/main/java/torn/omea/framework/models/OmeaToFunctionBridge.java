// Stand-in for the torn framework's OmeaToFunctionBridge: an Omea function as an object function; cached results drop when a commit touches what they read.
package torn.omea.framework.models;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetModel;

public class OmeaToFunctionBridge extends ObjectChangesSupport<OmeaObjectId>
        implements ObjectFunctionModel<OmeaObjectId, Object>, ContextListener {

    private final OmeaContext context;
    private final OmeaFunctionModel function;
    private final boolean cached;
    // per object: its result and the objects read to compute it
    private final Map<OmeaObjectId, Object> results = new HashMap<OmeaObjectId, Object>();
    private final Map<OmeaObjectId, Set<OmeaObjectId>> reads = new HashMap<OmeaObjectId, Set<OmeaObjectId>>();

    public OmeaToFunctionBridge(ObjectSetModel items, OmeaContext context, OmeaFunctionModel function) {
        this(items.getSpace(), context, function, true);
    }

    public OmeaToFunctionBridge(ObjectSetModel items, OmeaContext context, OmeaFunctionModel function, boolean cached) {
        this(items.getSpace(), context, function, cached);
    }

    public OmeaToFunctionBridge(ObjectSpace space, OmeaContext context, OmeaFunctionModel function, boolean cached) {
        super(space);
        this.context = context;
        this.function = function;
        this.cached = cached;
        context.addContextListener(this);
    }

    public ObjectSpace getParameterSpace() {
        return getSpace();
    }

    public ObjectSpace getResultSpace() {
        return function instanceof OmeaIdFunction ? Spaces.omeaPool(((OmeaIdFunction) function).getResultPool())
                : Spaces.javaClass(function.getResultClass());
    }

    public Object getResult(OmeaObjectId id) throws ResultUnavailableException {
        synchronized (results) {
            if (results.containsKey(id))
                return results.get(id);
        }
        Set<OmeaObjectId> read = new HashSet<OmeaObjectId>();
        read.add(id);
        Object result;
        try {
            result = function.getCachedResult(context, id, read::add);
        } catch (OmeaException e) {
            throw new ResultUnavailableException(e);
        }
        if (cached)
            synchronized (results) {
                results.put(id, result);
                reads.put(id, read);
            }
        return result;
    }

    public void transactionCommited(TransactionNotice notice) {
        final Set<OmeaObjectId> touched = new HashSet<OmeaObjectId>(notice.getCreatedObjects());
        touched.addAll(notice.getChangedObjects());
        touched.addAll(notice.getDeletedObjects());
        List<OmeaObjectId> changed = new ArrayList<OmeaObjectId>();
        synchronized (results) {
            for (Map.Entry<OmeaObjectId, Set<OmeaObjectId>> e : reads.entrySet())
                if (!Collections.disjoint(e.getValue(), touched))
                    changed.add(e.getKey());
            results.keySet().removeAll(changed);
            reads.keySet().removeAll(changed);
        }
        // without a cache, what was read is not known: an object's own changes are told
        for (OmeaObjectId id : cached ? changed : touched)
            objectChanged(id);
    }

    public void contextOpened() {
        synchronized (results) {
            results.clear();
            reads.clear();
        }
        allObjectsChanged();
    }

    public void contextClosed() {
    }
}
