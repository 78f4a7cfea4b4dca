// Stand-in for the torn framework's OmeaFunctionModel: a serializable function of an object id (attribute, path, key...).
package torn.omea.framework.functions;

import java.io.Serializable;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public interface OmeaFunctionModel extends Serializable {

    Class getResultClass();

    // the pool of the ids the function takes (null for a fixed value)
    OmeaPool getPool();

    Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException;

    // the same, reporting each object read to the tracer (which may be null)
    Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;
}
