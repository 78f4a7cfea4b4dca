// Stand-in for the torn framework's BugReport: error helpers; getSourceCause finds the root cause of a throwable.
package torn.debug;

public class BugReport {
    public static Throwable getSourceCause(Throwable t) {
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }
}
