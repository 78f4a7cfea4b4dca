package palio.application.filters;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.omea.framework.core.Query;

// One condition of a FilterPane, with a pane for its settings.
public abstract class Filter {

    private final String title;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    protected Filter(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    // the pane with the filter's settings (the same pane each time)
    public abstract Component getPane();

    // the condition on the rows, or null when the settings restrict nothing
    public abstract Query getQuery();

    // resets the settings
    public abstract void clear();

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    // subclasses call this when their settings change
    protected void fireFilterChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
            l.stateChanged(e);
    }
}
