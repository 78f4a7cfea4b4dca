package palio.application.gui;

import torn.dynamic.Factory;
import torn.gui.frame.WindowPopupProxy;

public class WindowPopupManager {

    // a proxy that creates the window with the factory on first use and shows the same window afterwards
    public static WindowPopupProxy reuseOneWindow(Factory factory) {
        return torn.gui.frame.WindowPopupManager.reuseOneWindow(factory);
    }
}
