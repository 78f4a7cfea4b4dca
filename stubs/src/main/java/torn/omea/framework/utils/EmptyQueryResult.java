// Stand-in for the torn framework's EmptyQueryResult: a query result with no objects.
package torn.omea.framework.utils;

import java.util.NoSuchElementException;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;

public class EmptyQueryResult implements QueryResult {

    public boolean hasNext() {
        return false;
    }

    public OmeaObject next() {
        throw new NoSuchElementException();
    }
}
