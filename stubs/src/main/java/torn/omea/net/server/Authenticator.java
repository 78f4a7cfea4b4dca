// Stand-in for the torn framework's server side: checks a client's credentials and gives its principal.
package torn.omea.net.server;

public interface Authenticator {
    // credentials: what the client's delegate said ({instance, login, password}), or null for an anonymous client;
    // an exception refuses the connection with its message
    Object authenticate(Object[] credentials) throws Exception;
}
