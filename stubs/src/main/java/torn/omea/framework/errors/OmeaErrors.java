// Stand-in for the torn framework's OmeaErrors: factory of the common Omea errors.
package torn.omea.framework.errors;

public class OmeaErrors {

    public static OmeaException contextNotConnected() {
        return new OmeaIOException("The context is not connected");
    }
}
