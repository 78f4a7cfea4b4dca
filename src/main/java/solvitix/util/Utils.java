/*
 * Static helpers for the Designer's Swing GUI and its media rows. Some attach a mouse or component
 * listener that later shows a factory-made popup menu, fires an action on a tree double click, or
 * sets a split pane's divider once the pane has a size. Others read or replace a document's text,
 * lighten a colour, find a parent frame or format a byte count. The MIME type pair reads and
 * writes a media row's reference into the "mime types" pool. The helpers share no state, and each
 * call works only on its arguments.
 */
package solvitix.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import torn.dynamic.Factory;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;

// GUI, text and media helpers of the Designer.
public class Utils {

    // shows the menu made by the factory (a JPopupMenu) on the popup mouse gesture
    public static void installPopupMenu(final JComponent c, final Factory popupFactory) {
        // Both press and release are checked because the platform decides which of the two is the
        // popup trigger; with only one of them the menu would not open on some systems.
        c.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                show(e);
            }

            public void mouseReleased(MouseEvent e) {
                show(e);
            }

            private void show(MouseEvent e) {
                // The factory is asked for a menu again on each trigger, and the menu is shown at
                // the click point relative to the component.
                if (e.isPopupTrigger())
                    ((JPopupMenu) popupFactory.createObject()).show(c, e.getX(), e.getY());
            }
        });
    }

    // String keys become the component's actions (missing ones are dropped); other items pass through
    public static Object[] lookupActions(JComponent c, Object[] keys) {
        // The keys keep their order; e.g. keys {"cut", "-", x} on a map that holds only "cut" give
        // [the cut action, "-", x].
        ArrayList<Object> result = new ArrayList<Object>();
        for (Object key : keys) {
            // Non-String keys and "-" pass through unchanged; a null key also ends up null here
            // and is dropped by the check below.
            Object item = key instanceof String && !"-".equals(key) ? c.getActionMap().get(key) : key;
            if (item != null)
                result.add(item);
        }
        return result.toArray();
    }

    // keeps the given part of the colour and fills the rest with white
    public static Color brighter(Color color, double factor) {
        // The result is opaque, since the three-argument Color constructor sets no alpha.
        return new Color(brighter(color.getRed(), factor), brighter(color.getGreen(), factor), brighter(color.getBlue(), factor));
    }

    private static int brighter(int value, double factor) {
        // Each channel moves toward 255 by the remaining distance times the factor, so factor 1
        // keeps the colour and 0 gives white; e.g. value 55 with factor 0.5 gives round(255 - 200
        // * 0.5) = 155. A factor outside 0..1 can leave the range 0..255, and the Color
        // constructor then throws.
        return (int) Math.round(255 - (255 - value) * factor);
    }

    public static String getText(Document document) {
        try {
            // The range 0..length is the whole document, so a BadLocationException is treated as a
            // broken state and rethrown unchecked.
            return document.getText(0, document.getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void setText(Document document, String text) {
        try {
            // Two separate edits, so document listeners see a removal and then an insertion; the
            // inserted text gets no attributes.
            document.remove(0, document.getLength());
            document.insertString(0, text, null);
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // the frame of the active window, or else any visible frame
    public static Frame getArbitraryParentFrame() {
        // Walks the owners from the active window up to the first JFrame, so a dialog owned by a
        // frame yields that frame.
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof JFrame))
            w = w.getOwner();
        if (w != null)
            return (Frame) w;
        // Fallback when no window is active or the owner chain holds no JFrame: the first visible
        // JFrame in Frame.getFrames() order, or null when there is none.
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && f.isVisible())
                return f;
        return null;
    }

    public static JSplitPane createVerticalSplit(Component top, Component bottom, float ratio) {
        return createSplit(JSplitPane.VERTICAL_SPLIT, top, bottom, ratio);
    }

    public static JSplitPane createHorizontalSplit(Component left, Component right, float ratio) {
        return createSplit(JSplitPane.HORIZONTAL_SPLIT, left, right, ratio);
    }

    // the divider goes to the ratio once the pane has its size
    private static JSplitPane createSplit(int orientation, Component first, Component second, final float ratio) {
        final JSplitPane split = new JSplitPane(orientation, true, first, second);
        // The resize weight gives the first component this share of any later growth, so the ratio
        // keeps holding as the pane is resized.
        split.setResizeWeight(ratio);
        split.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // setDividerLocation(double) only works once the pane has a size, so it waits for
                // the first resize; the listener then removes itself, and later resizes or divider
                // drags are left to the resize weight.
                split.setDividerLocation((double) ratio);
                split.removeComponentListener(this);
            }
        });
        return split;
    }

    // a double click on a node of the tree performs the action
    public static void onDoubleClick(final JTree tree, final Action action) {
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The path check ignores double clicks on empty space beside or below the nodes;
                // the action gets the tree as its source and a null command.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && action.isEnabled()
                        && tree.getPathForLocation(e.getX(), e.getY()) != null)
                    action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    public static Component createRigidVerticalStrut(int height) {
        return Box.createRigidArea(new Dimension(0, height));
    }

    public static Component createRigidHorizontalStrut(int width) {
        return Box.createRigidArea(new Dimension(width, 0));
    }

    // points the media at the "mime types" row with the value, made when there is none yet
    public static void setMIMEType(EditableContext context, OmeaObject media, String name, String value) throws OmeaException {
        // Rows are matched by value only; the name is used only when a new row is made, so an
        // existing row keeps its own name.
        OmeaPool pool = context.getMetaData().getPool("mime types");
        QueryResult found = context.select(Queries.isEqual(OmeaFunctions.attribute(pool, "value"), OmeaFunctions.fixed(value)));
        OmeaObjectId id;
        // When several rows share the value, the first one the query returns is used.
        if (found.hasNext()) {
            id = found.next().getId();
        } else {
            // The new row is made permanent before its attributes are set, and its id is read
            // after that.
            OmeaObject mime = context.newTransitoryObject(Queries.all(pool));
            mime.makePermanent();
            mime.setAttribute("name", name);
            mime.setAttribute("value", value);
            id = mime.getId();
        }
        media.setReference("mimeType", id);
    }

    // the MIME type value of the media, null when it has none
    public static String getMIMEType(OmeaContext context, OmeaObject media) throws OmeaException {
        // A media row with no mimeType reference gives null; otherwise the referenced row is
        // fetched from the context and its value attribute is cast to String.
        OmeaObjectId mime = media.getReference("mimeType");
        return mime == null ? null : (String) context.get(mime).getAttribute("value");
    }

    public static String formatBytes(double bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB, the largest unit. E.g.
        // 1536 becomes 1.5 after one step, and 5 * 1024^4 stops at GB as 5120.0.
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        // Plain bytes are truncated to a whole number, so 1023.9 gives "1023 B". Larger units keep
        // one decimal and are formatted in the default locale, so the decimal mark may be a comma.
        return unit == 0 ? (long) bytes + " B" : String.format("%.1f %s", bytes, units[unit]);
    }
}
