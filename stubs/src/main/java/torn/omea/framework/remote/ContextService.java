// Stand-in for the torn framework's server side of a data service: serves each connection the MemoryContext of its
// principal, and pushes each commit's notice to every connection of the same context.
package torn.omea.framework.remote;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.MemoryContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ChangeSet;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.server.Server;
import torn.omea.net.server.ServerCall;
import torn.omea.net.server.Service;

// A request is Object[]{kind, argument}: GET id -> the object or null, SELECT query -> a list of objects,
// NEW_ID pool -> a fresh id, COMMIT change set -> TRUE. A Throwable answers a failed request.
public class ContextService implements Service {

    static final String GET = "GET", SELECT = "SELECT", NEW_ID = "NEW_ID", COMMIT = "COMMIT";

    private final Server server;
    private final String service;
    private final Function<Object, MemoryContext> contexts;
    private final Set<MemoryContext> watched = ConcurrentHashMap.newKeySet();

    // registers itself on the server; contexts gives the context of a connection's principal (null for none)
    public ContextService(Server server, String service, Function<Object, MemoryContext> contexts) {
        this.server = server;
        this.service = service;
        this.contexts = contexts;
        server.register(service, this);
    }

    public void serve(ServerCall call) throws Exception {
        MemoryContext context = contexts.apply(call.getPrincipal());
        if (context != null)
            watch(context);
        while (true) {
            Object[] request;
            try {
                request = (Object[]) call.listenTo();
            } catch (EOFException e) {
                return;
            }
            Object reply;
            try {
                if (context == null)
                    throw new OmeaException("No data are served on " + service + " to this connection");
                reply = answer(call.getPrincipal(), context, request);
            } catch (Exception e) {
                reply = e;
            }
            call.say(reply);
        }
    }

    protected Object answer(Object principal, MemoryContext context, Object[] request) throws OmeaException {
        if (request[0].equals(GET))
            return context.get((OmeaObjectId) request[1], false);
        if (request[0].equals(SELECT))
            return new ArrayList<Object>(context.selectList((Query) request[1]));
        if (request[0].equals(NEW_ID))
            return context.newObjectId((OmeaPool) request[1]);
        if (request[0].equals(COMMIT)) {
            context.commit((ChangeSet) request[1]);
            return Boolean.TRUE;
        }
        throw new OmeaException("Unknown request " + request[0]);
    }

    // every commit on the context, whoever made it, goes to the connections that the context serves
    private void watch(final MemoryContext context) {
        if (!watched.add(context))
            return;
        context.addContextListener(new ContextListener() {
            public void transactionCommited(TransactionNotice notice) {
                server.notify(service, notice, principal -> {
                    try {
                        return contexts.apply(principal) == context;
                    } catch (RuntimeException e) {
                        return false;
                    }
                });
            }

            public void contextClosed() {
            }

            public void contextOpened() {
            }
        });
    }
}
