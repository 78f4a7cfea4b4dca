package palio.application.util;

import java.awt.Component;

// A monitored background process with a progress bar from min to max (see setProgress).
public abstract class MonitoredBackgroundProcess2 extends MonitoredBackgroundProcess {
    public MonitoredBackgroundProcess2(String name, Component parent, String message, int min, int max) {
        super(name, false, parent, message, min, max);
    }
}
