package palio.application.util;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import palio.application.log.CommonsLogger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;

// Message dialogs for the user, shown on the event thread whatever thread asks for them.
// Messages given as text keys of CommonsLanguage are translated.
public class Messages {

    private static void show(final Component parent, final String text, final String titleKey, final int type) {
        Runnable dialog = () -> JOptionPane.showMessageDialog(
                parent != null ? parent : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                text, CommonsLanguage.getText(titleKey), type);
        if (SwingUtilities.isEventDispatchThread())
            dialog.run();
        else
            SwingUtilities.invokeLater(dialog);
    }

    public static void showErrorMessage(String message) {
        show(null, CommonsLanguage.getText(message), "messages.error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorMessage(Throwable error) {
        showErrorMessage(null, error);
    }

    // The message (may be null) followed by the translated error; the error is logged too.
    public static void showErrorMessage(String message, Throwable error) {
        showError(null, message, error);
    }

    private static void showError(Component parent, String message, Throwable error) {
        String text = ErrorTranslator.getErrorMessage(error);
        if (message != null)
            text = CommonsLanguage.getText(message) + "\n" + text;
        CommonsLogger.getLogger("palio.application").log(Level.WARNING, text, error);
        show(parent, text, "messages.error", JOptionPane.ERROR_MESSAGE);
    }

    // Load errors of the models are logged, and shown while the pane is on screen.
    public static void showTransferErrors(final Component pane, ObjectTransferModel transfers) {
        transfers.addObjectTransferListener(new ObjectTransferListener() {
            public void transferStateChanged() {
            }

            public void transferError(OmeaException error) {
                if (pane.isShowing())
                    showError(pane, null, error);
                else
                    CommonsLogger.getLogger("palio.application").log(Level.WARNING, ErrorTranslator.getErrorMessage(error), error);
            }
        });
    }

    public static Runnable runnable_showErrorMessage(final Throwable error) {
        return () -> showErrorMessage(error);
    }

    public static Runnable runnable_showErrorMessage(final String message, final Throwable error) {
        return () -> showErrorMessage(message, error);
    }

    public static void showInfoMessage(Component parent, String message) {
        show(parent, message, "messages.information", JOptionPane.INFORMATION_MESSAGE);
    }

    // Asks a yes/no question; called on the event thread.
    public static boolean confirm(Component parent, String question) {
        return JOptionPane.showConfirmDialog(parent, question, CommonsLanguage.getText("messages.confirmation"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
