// Stand-in for the torn framework's client timeouts (in milliseconds).
package torn.omea.net;

public interface Timeouts {
    int getConnectTimeout();

    int getReplyTimeout();
}
