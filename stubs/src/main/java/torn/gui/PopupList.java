// Stand-in for the torn framework's PopupList: a list shown in a popup below its invoker.
package torn.gui;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PopupList {
    private final JComponent invoker;
    private final JList list;
    private final JPopupMenu popup = new JPopupMenu();

    public PopupList(JComponent invoker, JList list) {
        this.invoker = invoker;
        this.list = list;
        popup.add(new JScrollPane(list));
    }

    public void show(Point screenLocation) {
        Point p = new Point(screenLocation);
        SwingUtilities.convertPointFromScreen(p, invoker);
        popup.show(invoker, p.x, p.y);
        list.requestFocusInWindow();
    }

    public void hide() {
        popup.setVisible(false);
    }
}
