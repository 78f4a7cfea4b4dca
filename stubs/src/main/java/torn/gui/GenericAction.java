// Stand-in for the torn framework's GenericAction: an ExtendedAction that invokes a Function (without arguments) when performed.
package torn.gui;

import java.awt.event.ActionEvent;

import torn.util.Function;

public class GenericAction extends ExtendedAction {
    private Function function;

    // Arguments: the name (String), action values (Property) and the Function to run, in any order.
    public GenericAction(Object... args) {
        super(args);
        for (Object arg : args)
            if (arg instanceof Function)
                function = (Function) arg;
    }

    public void actionPerformed(ActionEvent e) {
        function.invoke();
    }
}
