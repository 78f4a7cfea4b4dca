// Stand-in for the torn framework's InputDialog: a modal OK/Cancel dialog around an input element.
package torn.gui.input;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class InputDialog {
    public static Object getUserInput(Component parent, String title, InputElement element) {
        return getUserInput(parent, title, element, null);
    }

    // The element's value after OK, or null after Cancel; asks again while the validator refuses the input.
    public static Object getUserInput(Component parent, String title, final InputElement element, InputValidator validator) {
        while (true) {
            // The element gets the focus where the option pane would focus its OK button.
            JOptionPane pane = new JOptionPane(element.getComponent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
                public void selectInitialValue() {
                    element.focus();
                }
            };
            JDialog dialog = pane.createDialog(parent, title);
            dialog.setResizable(true);
            dialog.setVisible(true);
            dialog.dispose();
            if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
                return null;
            if (validator == null || validator.validate(element))
                return element.getValue();
        }
    }
}
