// Stand-in for the torn framework's Threads: starts work in a new thread.
package torn.omea.utils;

public class Threads {

    public static void startAsynchronous(boolean daemon, Runnable work) {
        Thread thread = new Thread(work, "Asynchronous");
        thread.setDaemon(daemon);
        thread.start();
    }
}
