// Stand-in for the torn framework's OmeaPoolFunctionGenerator: turns Omea functions into object functions over a pool's ids.
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

public class OmeaPoolFunctionGenerator {

    private final OmeaPool pool;
    private final OmeaContext context;

    public OmeaPoolFunctionGenerator(OmeaPool pool, OmeaContext context) {
        this.pool = pool;
        this.context = context;
    }

    public ObjectFunctionModel<OmeaObjectId, Object> convert(OmeaFunctionModel function) {
        return new OmeaToFunctionBridge(Spaces.omeaPool(pool), context, function, true);
    }

    public <T> ObjectFunctionModel<OmeaObjectId, T> convert(OmeaFunctionModel function, Class<T> resultClass) {
        return (ObjectFunctionModel) convert(function);
    }
}
