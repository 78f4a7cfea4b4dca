// Stand-in for the torn framework's ExtendedAction: a Swing action whose name (a String) and values (Property) come as arguments.
package torn.gui;

import javax.swing.AbstractAction;
import javax.swing.Action;

import torn.util.Property;

public abstract class ExtendedAction extends AbstractAction {
    // Each argument is the name (String) or an action value (Property: "Name", "SmallIcon", "MenuItemIcon", ...).
    public ExtendedAction(Object... args) {
        for (Object arg : args) {
            if (arg instanceof String)
                putValue(Action.NAME, arg);
            else if (arg instanceof Property)
                putProperty((Property) arg);
        }
    }

    public void putProperty(Property property) {
        putValue(property.getKey(), property.getValue());
    }
}
