// Stand-in for the torn framework's QueryMonitor: receives the objects of a query run in the background.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryMonitor {

    void performObject(OmeaObject object);

    void queryError(OmeaException error);

    void queryCompleted();
}
