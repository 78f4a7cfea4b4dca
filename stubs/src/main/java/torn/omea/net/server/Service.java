// Stand-in for the torn framework's server side: answers the calls to one service.
package torn.omea.net.server;

public interface Service {
    // one call is one conversation, run on its own thread; an exception ends the call with its message
    void serve(ServerCall call) throws Exception;
}
