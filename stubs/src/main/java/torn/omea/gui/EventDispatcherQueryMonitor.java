// Stand-in for the torn framework's EventDispatcherQueryMonitor: hands a background query's results to a monitor on the event thread.
package torn.omea.gui;

import java.awt.EventQueue;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;

public class EventDispatcherQueryMonitor implements QueryMonitor {

    private final QueryMonitor monitor;

    public EventDispatcherQueryMonitor(QueryMonitor monitor) {
        this.monitor = monitor;
    }

    public void performObject(final OmeaObject object) {
        EventQueue.invokeLater(() -> monitor.performObject(object));
    }

    public void queryError(final OmeaException error) {
        EventQueue.invokeLater(() -> monitor.queryError(error));
    }

    public void queryCompleted() {
        EventQueue.invokeLater(monitor::queryCompleted);
    }
}
