// Stand-in for the torn framework's AccessedSetModel2: the objects that a reference slot of an Omea set's objects points to.
package torn.omea.gui.models.sets;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;

public class AccessedSetModel2 extends AccessedSetModel<OmeaObjectId> implements OmeaObjectSetModel {

    private final OmeaObjectSetModel source;
    private final String reference;

    public AccessedSetModel2(OmeaObjectSetModel source, String reference) {
        super(source, new OmeaToFunctionBridge(source, source.getContext(), OmeaFunctions.path(source.getPool(), reference)));
        this.source = source;
        this.reference = reference;
    }

    public OmeaPool getPool() {
        return source.getPool().getReferencedPool(reference);
    }

    public OmeaContext getContext() {
        return source.getContext();
    }
}
