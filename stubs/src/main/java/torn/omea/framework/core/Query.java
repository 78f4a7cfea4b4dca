// Stand-in for the torn framework's Query: a serializable condition on the rows of a pool, evaluated on either side.
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;
import torn.omea.framework.errors.OmeaException;

public abstract class Query implements Serializable {

    // the pool searched; null when the query names no pool (an empty id list)
    public abstract OmeaPool getPool();

    // the only ids that may match, or null for every row of the pool
    public Collection<OmeaObjectId> getCandidates() {
        return null;
    }

    public abstract boolean matches(OmeaContext context, OmeaObjectId id) throws OmeaException;

    public boolean accepts(OmeaContext context, OmeaObjectId id) throws OmeaException {
        Collection<OmeaObjectId> candidates = getCandidates();
        if (candidates != null ? !candidates.contains(id) : !id.getPool().equals(getPool()))
            return false;
        return matches(context, id);
    }
}
