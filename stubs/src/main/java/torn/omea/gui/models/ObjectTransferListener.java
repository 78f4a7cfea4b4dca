// Stand-in for the torn framework's transfer listener: told, on the event thread, when a model's transfer state changes or a load fails.
package torn.omea.gui.models;

import torn.omea.framework.errors.OmeaException;

public interface ObjectTransferListener {

    void transferStateChanged();

    void transferError(OmeaException error);
}
