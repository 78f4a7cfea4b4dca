// Stand-in for the torn framework's Client: opens and closes calls to the server's services.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

public interface Client {
    Call newCall(String service) throws OmeaIOException;

    Call newCall(String service, boolean largeTransfer) throws OmeaIOException;

    void finishCall(Call call);

    void restartCall(Call call) throws OmeaException;

    void shutdown();
}
