// Stand-in for the torn framework's ButtonPane: a row of buttons, optionally all of the same size.
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class ButtonPane extends JPanel {
    public ButtonPane(int alignment) {
        super(new FlowLayout(alignment, 6, 0));
    }

    public void setAllButtonsHaveEqualSize(boolean equal) {
        Dimension size = new Dimension();
        for (Component c : getComponents()) {
            if (c instanceof AbstractButton) {
                c.setPreferredSize(null);
                Dimension d = c.getPreferredSize();
                size.width = Math.max(size.width, d.width);
                size.height = Math.max(size.height, d.height);
            }
        }
        if (equal)
            for (Component c : getComponents())
                if (c instanceof AbstractButton)
                    c.setPreferredSize(size);
        revalidate();
    }
}
