/*
 * Static builders for common Swing containers: border-layout panels that skip absent parts, a
 * bordered wrapper, a scroll pane with a set preferred size, split panes that share space evenly,
 * and tool bars built from a mixed list of actions, components and separators. Each builder
 * returns a new component and keeps no state.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

// Static layout helpers.
public class Swing {

    // north, center and south parts separated by gap pixels; null parts are left out
    public static JPanel borderVertical(int gap, Component north, Component center, Component south) {
        JPanel pane = new JPanel(new BorderLayout(0, gap));
        add(pane, north, BorderLayout.NORTH);
        add(pane, center, BorderLayout.CENTER);
        add(pane, south, BorderLayout.SOUTH);
        return pane;
    }

    public static JPanel borderHorizontal(int gap, Component west, Component center, Component east) {
        JPanel pane = new JPanel(new BorderLayout(gap, 0));
        add(pane, west, BorderLayout.WEST);
        add(pane, center, BorderLayout.CENTER);
        add(pane, east, BorderLayout.EAST);
        return pane;
    }

    private static void add(JPanel pane, Component c, String where) {
        // Adding a null component to a container throws, so absent parts are simply not added.
        if (c != null)
            pane.add(c, where);
    }

    public static JPanel border(Component c, Border border) {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(c, BorderLayout.CENTER);
        pane.setBorder(border);
        return pane;
    }

    public static JScrollPane scrollable(Component c, int width, int height) {
        JScrollPane scroller = new JScrollPane(c);
        // The preferred size goes on the scroll pane, not on c, so c keeps its own size and
        // scrolls inside a viewport of about width by height.
        scroller.setPreferredSize(new Dimension(width, height));
        return scroller;
    }

    public static JSplitPane splitVertical(Component top, Component bottom) {
        return split(JSplitPane.VERTICAL_SPLIT, top, bottom);
    }

    public static JSplitPane splitHorizontal(Component left, Component right) {
        return split(JSplitPane.HORIZONTAL_SPLIT, left, right);
    }

    private static JSplitPane split(int orientation, Component a, Component b) {
        // The true argument asks for continuous layout, so both sides are redrawn while the
        // divider is dragged.
        JSplitPane split = new JSplitPane(orientation, true, a, b);
        // A weight of 0.5 gives each side half of any space gained or lost when the split pane is
        // resized; the null border drops the pane's own outline.
        split.setResizeWeight(0.5);
        split.setBorder(null);
        return split;
    }

    // items are Actions, Components or "-" for a separator
    public static JToolBar toolBar(boolean floatable, Object... items) {
        JToolBar bar = new JToolBar();
        bar.setFloatable(floatable);
        bar.setRollover(true);
        for (Object item : items) {
            // The string check comes first, since "-" is only a marker and neither an action nor a
            // component.
            if ("-".equals(item)) {
                bar.addSeparator();
            } else if (item instanceof Action) {
                AbstractButton button = bar.add((Action) item);
                button.setFocusable(false);
                // The button shows only the icon when the action has a small icon, and its name
                // otherwise.
                button.setHideActionText(((Action) item).getValue(Action.SMALL_ICON) != null);
                // the action's key works anywhere in the tool bar's window
                KeyStroke key = (KeyStroke) ((Action) item).getValue(Action.ACCELERATOR_KEY);
                if (key != null) {
                    // The action object itself serves as the binding key that links the input map
                    // entry to the action map entry.
                    button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, item);
                    button.getActionMap().put(item, (Action) item);
                }
            } else if (item instanceof Component) {
                // Any item that is not "-", an Action or a Component is skipped.
                bar.add((Component) item);
            }
        }
        return bar;
    }
}
