// Stand-in for the torn framework's QueryResult: the objects a query selected.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryResult {

    boolean hasNext() throws OmeaException;

    OmeaObject next() throws OmeaException;
}
