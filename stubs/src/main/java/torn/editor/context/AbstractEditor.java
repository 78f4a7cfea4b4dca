// Stand-in for the torn framework's AbstractEditor: an Editor base that keeps the content change listeners.
package torn.editor.context;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractEditor implements Editor {
    private final List<ChangeListener> listeners = new ArrayList<>();

    public void addContentChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeContentChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireContentChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.toArray(new ChangeListener[0]))
            l.stateChanged(e);
    }
}
