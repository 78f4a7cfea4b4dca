// Stand-in for the torn framework's function base: one evaluation serving both the plain and the traced result.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public abstract class AbstractOmeaFunction implements OmeaFunctionModel {

    protected abstract Object evaluate(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException;

    public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
        return evaluate(context, id, null);
    }

    public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        try {
            return evaluate(context, id, tracer);
        } catch (OmeaObjectUnavailableException e) {
            throw e;
        } catch (OmeaException e) {
            throw new OmeaObjectUnavailableException(e);
        }
    }

    protected static Object apply(OmeaFunctionModel f, OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        return tracer == null ? f.getResult(context, id) : f.getCachedResult(context, id, tracer);
    }

    // the object of a source function's result, or null
    protected static OmeaObject read(OmeaIdFunction source, OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        OmeaObjectId target = (OmeaObjectId) apply(source, context, id, tracer);
        if (target == null)
            return null;
        if (tracer != null)
            tracer.objectAccessed(target);
        return context.get(target, false);
    }
}
