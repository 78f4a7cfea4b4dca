// Stand-in for the torn framework's BackgroundProcess: runs work in its own thread, can be cancelled.
package torn.omea.utils;

import javax.swing.SwingUtilities;

public abstract class BackgroundProcess {

    public static class CanceledException extends Exception {
        public CanceledException() {
            super("Cancelled");
        }
    }

    private final String name;
    private volatile boolean canceled;

    public BackgroundProcess(String name) {
        this.name = name;
    }

    public abstract void performProcess() throws CanceledException;

    public void start() {
        new TraceableThread(name) {
            public void run() {
                try {
                    performProcess();
                } catch (CanceledException e) {
                    // the work stopped as asked
                } finally {
                    processFinished();
                }
            }
        }.start();
    }

    // called in the process's thread when the work has ended, however it ended
    protected void processFinished() {
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void executeGUI_anyway(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public void executeGUI_ifNotCancelled(final Runnable r) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!canceled)
                    r.run();
            }
        });
    }
}
