// Stand-in for the torn framework's Attribute: the value of an attribute slot of the object a source function gives.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

public class Attribute extends AbstractOmeaFunction {

    private final String name;
    private final OmeaIdFunction source;

    public Attribute(String name, OmeaIdFunction source) {
        this.name = name;
        this.source = source;
    }

    protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        OmeaObject object = read(source, context, id, tracer);
        return object == null ? null : object.getAttribute(name);
    }

    public Class getResultClass() {
        return source.getResultPool().getAttributeClass(name);
    }

    public OmeaPool getPool() {
        return source.getPool();
    }
}
