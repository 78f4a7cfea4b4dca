// Stand-in for the torn framework's WindowPopupProxy: shows a window taken from a pool or created once by a factory.
package torn.gui.frame;

import java.awt.Window;

import torn.dynamic.Factory;

public class WindowPopupProxy {
    private final String pool;
    private final Factory factory;
    private final WindowPopupHandler handler;
    private Window window;

    WindowPopupProxy(String pool, Factory factory, WindowPopupHandler handler) {
        this.pool = pool;
        this.factory = factory;
        this.handler = handler;
    }

    // Gets the window, lets the handler prepare it, shows it and returns it.
    public Window popupWindow() {
        Window w;
        if (pool != null) {
            w = WindowPopupManager.takeWindow(pool);
        } else {
            if (window == null)
                window = (Window) factory.createObject();
            w = window;
        }
        if (handler != null)
            handler.prepareWindow(w);
        w.setVisible(true);
        w.toFront();
        return w;
    }
}
