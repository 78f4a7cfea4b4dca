package palio.application.util;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

// Small Swing helpers.
public class Utils {

    // Runs the action on its accelerator key anywhere in the component's window.
    public static void registerActionKeyBinding(JComponent component, String name, Action action) {
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), name);
        component.getActionMap().put(name, action);
    }

    // Shows the window, restored if iconified, in front of the others.
    public static void ensureVisibility(Window window) {
        if (window instanceof Frame && ((Frame) window).getState() == Frame.ICONIFIED)
            ((Frame) window).setState(Frame.NORMAL);
        window.setVisible(true);
        window.toFront();
    }
}
