// Stand-in for the torn framework's DefaultTimeouts: fixed client timeouts.
package torn.omea.net;

public class DefaultTimeouts implements Timeouts {
    public int getConnectTimeout() {
        return 15000;
    }

    public int getReplyTimeout() {
        return 300000;
    }
}
