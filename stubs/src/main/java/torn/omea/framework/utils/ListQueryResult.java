// Stand-in for the torn framework's query result over objects already read (or the error that stopped the query).
package torn.omea.framework.utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

public class ListQueryResult implements QueryResult {

    private final Iterator<? extends OmeaObject> objects;
    private final OmeaException error;

    public ListQueryResult(List<? extends OmeaObject> objects) {
        this.objects = objects.iterator();
        this.error = null;
    }

    public ListQueryResult(OmeaException error) {
        this.objects = Collections.<OmeaObject>emptyList().iterator();
        this.error = error;
    }

    public boolean hasNext() throws OmeaException {
        if (error != null)
            throw error;
        return objects.hasNext();
    }

    public OmeaObject next() throws OmeaException {
        if (error != null)
            throw error;
        return objects.next();
    }
}
