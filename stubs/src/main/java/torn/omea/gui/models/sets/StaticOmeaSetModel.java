// Stand-in for the torn framework's StaticOmeaSetModel: a set of ids of one pool filled by its owner.
package torn.omea.gui.models.sets;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.models.Spaces;

public class StaticOmeaSetModel extends StaticSetModel<OmeaObjectId> implements OmeaObjectSetModel {

    private final OmeaContext context;
    private final OmeaPool pool;

    public StaticOmeaSetModel(OmeaContext context, String poolId) {
        this(context, context.getMetaData().getPool(poolId));
    }

    private StaticOmeaSetModel(OmeaContext context, OmeaPool pool) {
        super(Spaces.omeaPool(pool));
        this.context = context;
        this.pool = pool;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public OmeaContext getContext() {
        return context;
    }
}
