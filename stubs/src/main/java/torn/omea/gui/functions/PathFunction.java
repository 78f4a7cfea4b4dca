// Stand-in for the torn framework's PathFunction: an attribute of the object and of all its ancestors, joined root first with dots.
package torn.omea.gui.functions;

import java.util.LinkedList;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.AbstractOmeaFunction;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;

public class PathFunction extends AbstractOmeaFunction {

    private final OmeaIdFunction source;
    private final Reference parent;
    private final OmeaFunctionModel attribute;

    public PathFunction(OmeaIdFunction source, Reference parent, OmeaFunctionModel attribute) {
        this.source = source;
        this.parent = parent;
        this.attribute = attribute;
    }

    protected Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        LinkedList<String> parts = new LinkedList<String>();
        for (Object node = apply(source, context, id, tracer); node != null; node = apply(parent, context, (OmeaObjectId) node, tracer)) {
            Object value = apply(attribute, context, (OmeaObjectId) node, tracer);
            parts.addFirst(value == null ? "" : value.toString());
        }
        return String.join(".", parts);
    }

    public Class getResultClass() {
        return String.class;
    }

    public OmeaPool getPool() {
        return source.getPool();
    }
}
