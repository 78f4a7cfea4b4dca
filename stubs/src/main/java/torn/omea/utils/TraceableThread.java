// Stand-in for the torn framework's TraceableThread: a daemon thread that reports what it throws.
package torn.omea.utils;

public class TraceableThread extends Thread {

    public TraceableThread() {
        this("Background");
    }

    public TraceableThread(String name) {
        super(name);
        setDaemon(true);
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("Exception in thread " + t.getName());
                e.printStackTrace();
            }
        });
    }
}
