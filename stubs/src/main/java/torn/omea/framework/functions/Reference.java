// Stand-in for the torn framework's Reference: the id in a reference slot of the object a source function gives.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

public class Reference extends AbstractOmeaFunction implements OmeaIdFunction {

    private final String name;
    private final OmeaIdFunction source;

    public Reference(String name, OmeaIdFunction source) {
        this.name = name;
        this.source = source;
    }

    protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        OmeaObject object = read(source, context, id, tracer);
        return object == null ? null : object.getReference(name);
    }

    public Class getResultClass() {
        return OmeaObjectId.class;
    }

    public OmeaPool getPool() {
        return source.getPool();
    }

    public OmeaPool getResultPool() {
        return source.getResultPool().getReferencedPool(name);
    }
}
