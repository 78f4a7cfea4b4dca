package palio.application.gui;

import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import torn.util.Disposables;

public class CommonUIManager {

    // a tool bar toggle button: the icon only when the action has one, the description as tool tip
    public static JToggleButton createToggleToolBarButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        button.setFocusable(false);
        button.setMargin(new Insets(1, 1, 1, 1));
        return button;
    }

    // redraws the window in the new look and feel when it changes, until the disposables are disposed
    public static void installLookAndFeelHandler(final Window window, Disposables disposables) {
        final PropertyChangeListener handler = e -> {
            if ("lookAndFeel".equals(e.getPropertyName()))
                SwingUtilities.updateComponentTreeUI(window);
        };
        UIManager.addPropertyChangeListener(handler);
        disposables.add(() -> UIManager.removePropertyChangeListener(handler));
    }
}
