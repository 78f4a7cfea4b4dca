// Stand-in for the torn framework's OmeaToObjectFunctionConverter: turns Omea functions into object functions over a set's ids.
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public class OmeaToObjectFunctionConverter {

    private final ObjectSetModel items;
    private final OmeaContext context;

    public OmeaToObjectFunctionConverter(ObjectSetModel items, OmeaContext context) {
        this.items = items;
        this.context = context;
    }

    public ObjectFunctionModel<OmeaObjectId, Object> convert(OmeaFunctionModel function) {
        return new OmeaToFunctionBridge(items, context, function);
    }
}
