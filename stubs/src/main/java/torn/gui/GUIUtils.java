// Stand-in for the torn framework's GUIUtils: menus, button bars, boxes, tree expansion and window placement.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class GUIUtils {
    // --- menus: items are Action, Component (menu, item), "-" (separator), Object[] {title, items...} (submenu); nulls are skipped;
    // an Action with a "SubMenu" value Object[] {title, items...} gives that submenu

    public static JMenu createMenu(String title, Object[] items) {
        JMenu menu = new JMenu(title);
        fill(menu.getPopupMenu(), items, 0);
        return menu;
    }

    public static JPopupMenu createPopupMenu(Object[] items) {
        JPopupMenu menu = new JPopupMenu();
        fill(menu, items, 0);
        return menu;
    }

    // Each item is an Object[] {title, items...} giving one menu.
    public static JMenuBar createMenuBar(Object[] menus) {
        JMenuBar bar = new JMenuBar();
        for (Object menu : menus)
            bar.add(subMenu((Object[]) menu));
        return bar;
    }

    // A menu item using the "MenuItemIcon" value of the action as its icon, when there is one.
    public static JMenuItem createMenuItem(Action action) {
        JMenuItem item = new JMenuItem(action);
        Object icon = action.getValue("MenuItemIcon");
        if (icon != null)
            item.setIcon((Icon) icon);
        return item;
    }

    private static JMenu subMenu(Object[] data) {
        JMenu menu = new JMenu((String) data[0]);
        fill(menu.getPopupMenu(), data, 1);
        return menu;
    }

    private static void fill(JPopupMenu menu, Object[] items, int from) {
        for (int i = from; i < items.length; i++) {
            Object item = items[i];
            if ("-".equals(item))
                menu.addSeparator();
            else if (item instanceof Action && ((Action) item).getValue("SubMenu") != null)
                menu.add(subMenu((Object[]) ((Action) item).getValue("SubMenu")));
            else if (item instanceof Action)
                menu.add(createMenuItem((Action) item));
            else if (item instanceof Component)
                menu.add((Component) item);
            else if (item instanceof Object[])
                menu.add(subMenu((Object[]) item));
        }
    }

    // --- buttons

    // Items are Actions or components; the bar is aligned right, or centred when alignRight is false.
    public static ButtonPane createButtonBar(boolean alignRight, Object[] items) {
        ButtonPane pane = new ButtonPane(alignRight ? FlowLayout.RIGHT : FlowLayout.CENTER);
        for (Object item : items)
            pane.add(item instanceof Action ? new JButton((Action) item) : (Component) item);
        return pane;
    }

    // A button showing the icon only, when the action has one.
    public static JButton createToolBarButton(Action action) {
        JButton button = new JButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        button.setFocusable(false);
        return button;
    }

    // --- layout

    public static JPanel createHorizontalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }

    public static JPanel createVerticalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    // A box on the BoxLayout axis, with a gap of the given size between the components.
    public static JComponent createBox(int axis, int gap, Component[] components) {
        Box box = new Box(axis);
        for (int i = 0; i < components.length; i++) {
            if (i > 0 && gap > 0)
                box.add(Box.createRigidArea(axis == BoxLayout.X_AXIS ? new Dimension(gap, 0) : new Dimension(0, gap)));
            box.add(components[i]);
        }
        return box;
    }

    public static JComponent centerHorizontally(Component c) {
        return align(c, SwingConstants.CENTER);
    }

    // A full-width row holding the component at the WEST, EAST or CENTER.
    public static JComponent align(Component c, int alignment) {
        Box box = Box.createHorizontalBox();
        if (alignment != SwingConstants.WEST)
            box.add(Box.createHorizontalGlue());
        box.add(c);
        if (alignment != SwingConstants.EAST)
            box.add(Box.createHorizontalGlue());
        return box;
    }

    public static JComponent borderComponent(Component c, int top, int left, int bottom, int right) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new EmptyBorder(top, left, bottom, right));
        panel.add(c, BorderLayout.CENTER);
        return panel;
    }

    // --- trees

    public static void expandAll(JTree tree) {
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
    }

    // Collapses the path and every expanded path below it.
    public static void collapseAll(JTree tree, TreePath path) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            TreePath child = path.pathByAddingChild(model.getChild(node, i));
            if (tree.isExpanded(child))
                collapseAll(tree, child);
        }
        tree.collapsePath(path);
    }

    // --- windows

    public static void centerOnScreen(Window window) {
        window.setLocationRelativeTo(null);
    }

    public static void centerOn(Window window, Component c) {
        window.setLocationRelativeTo(c);
        adjustOnScreen(window);
    }

    public static void maximize(Frame frame) {
        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    // Moves the window so that it lies within the screen.
    public static void adjustOnScreen(Window window) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle r = window.getBounds();
        r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
        r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
        window.setLocation(r.x, r.y);
    }
}
