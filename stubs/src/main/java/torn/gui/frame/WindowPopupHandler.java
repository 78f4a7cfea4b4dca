// Stand-in for the torn framework's WindowPopupHandler: prepares a pooled window before it is shown.
package torn.gui.frame;

import java.awt.Window;

public interface WindowPopupHandler {
    void prepareWindow(Window window);
}
