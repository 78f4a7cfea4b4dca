package palio.application.util;

import java.awt.Component;

// A monitored background process with a progress bar and a note under it (see setMaximum, setProgressAndNote).
public abstract class MonitoredBackgroundProcess3 extends MonitoredBackgroundProcess {
    public MonitoredBackgroundProcess3(String name, Component parent, String message, int min, int max) {
        super(name, false, parent, message, min, max);
    }
}
