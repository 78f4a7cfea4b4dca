// Stand-in for the torn framework's StaticSetModel: a set filled by its owner (from any thread; applied on the event thread).
package torn.omea.gui.models.sets;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Collections;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferState;

public class StaticSetModel<T> extends AbstractSetModel<T> {

    public StaticSetModel(ObjectSpace space) {
        super(space);
    }

    private static void onEventThread(Runnable task) {
        if (EventQueue.isDispatchThread())
            task.run();
        else
            EventQueue.invokeLater(task);
    }

    public void addObject(final T object) {
        onEventThread(() -> insert(object));
    }

    public void removeObject(final T object) {
        onEventThread(() -> delete(object));
    }

    public void setContent(final Collection<? extends T> content) {
        onEventThread(() -> replace(content));
    }

    public void setEmptyContent() {
        setContent(Collections.<T>emptySet());
    }

    public void transferStarted() {
        onEventThread(() -> setTransferState(ObjectTransferState.WAITING));
    }

    public void transferCompleted() {
        onEventThread(() -> setTransferState(ObjectTransferState.READY));
    }

    public void transferFailed() {
        onEventThread(() -> setTransferState(ObjectTransferState.FAILED));
    }

    public void transferError(final OmeaException error) {
        onEventThread(() -> fireTransferError(error));
    }
}
