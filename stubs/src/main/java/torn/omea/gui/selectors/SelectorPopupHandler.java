// Stand-in for the torn framework's SelectorPopupHandler: the popup menu and double-click action of a selector's items.
package torn.omea.gui.selectors;

import javax.swing.JPopupMenu;

public abstract class SelectorPopupHandler {

    // null: no menu
    public JPopupMenu createMenuForObject(Object object) {
        return null;
    }

    public void performDoubleClick(Object object) {
    }

    // whether a menu is asked for when the click hits no item
    public boolean isNullAllowed() {
        return false;
    }
}
