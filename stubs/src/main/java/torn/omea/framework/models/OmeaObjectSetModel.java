// Stand-in for the torn framework's OmeaObjectSetModel: a live set of the ids of one pool of a context.
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.sets.ObjectSetModel;

public interface OmeaObjectSetModel extends ObjectSetModel<OmeaObjectId> {

    OmeaPool getPool();

    OmeaContext getContext();
}
