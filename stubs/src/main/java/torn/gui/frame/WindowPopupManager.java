// Stand-in for the torn framework's WindowPopupManager: named pools of reusable windows, and single reused windows.
package torn.gui.frame;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torn.dynamic.Factory;
import torn.util.Function;

public class WindowPopupManager {
    private static final Map<String, Factory> factories = new HashMap<>();
    private static final Map<String, List<Window>> pools = new HashMap<>();

    public static void registerWindowPool(String name, Factory factory) {
        factories.put(name, factory);
        pools.put(name, new ArrayList<Window>());
    }

    // Forgets the pool and disposes its windows.
    public static void unregisterWindowPool(String name) {
        factories.remove(name);
        List<Window> windows = pools.remove(name);
        if (windows != null)
            for (Window w : windows)
                w.dispose();
    }

    // A proxy showing a hidden window of the pool, or a new one made by the pool's factory when all are shown.
    public static WindowPopupProxy poolWindows(String name, WindowPopupHandler handler) {
        return new WindowPopupProxy(name, null, handler);
    }

    // A proxy creating the window on first use and showing the same window again afterwards.
    public static WindowPopupProxy reuseOneWindow(Factory factory) {
        return new WindowPopupProxy(null, factory, null);
    }

    // A function that does what reuseOneWindow(factory).popupWindow() does.
    public static Function invocation_createSingleWindow(Factory factory) {
        final WindowPopupProxy proxy = reuseOneWindow(factory);
        return new Function(0) {
            public Object invoke() {
                return proxy.popupWindow();
            }
        };
    }

    static Window takeWindow(String name) {
        List<Window> windows = pools.get(name);
        if (windows == null)
            throw new IllegalStateException("No window pool " + name);
        for (Window w : windows)
            if (!w.isVisible())
                return w;
        Window w = (Window) factories.get(name).createObject();
        windows.add(w);
        return w;
    }
}
