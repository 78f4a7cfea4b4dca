/*
 * Wraps a component in a panel with a status label along the bottom that mirrors an
 * ObjectTransferModel: a loading text while the state is WAITING, a red failure text (with the
 * last error message, if one arrived) while FAILED, and no label while READY. The panel listens to
 * the model only between addNotify and removeNotify. Every notification, state change or error,
 * ends in update(), which reads the current state from the model rather than from the event.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import palio.application.util.CommonsLanguage;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;

// Holds a component and shows below it whether the data of its model are still loading or failed to load.
public class ObjectTransferBorder extends JPanel implements ObjectTransferListener {

    private final ObjectTransferModel transfers;
    private final JLabel status = new JLabel();
    /**
     * Message of the last transferError; update() clears it whenever the state is not FAILED, so a
     * later successful transfer never shows an old message.
     */
    private String error;

    public ObjectTransferBorder(Component inner, ObjectTransferModel transfers) {
        super(new BorderLayout());
        this.transfers = transfers;
        add(inner, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        status.setBorder(Borders.empty2Pixels);
        update();
    }

    // the model is listened to while the component is shown
    public void addNotify() {
        super.addNotify();
        transfers.addObjectTransferListener(this);
        // Refreshes at once, since the state may have changed while no listener was registered.
        update();
    }

    public void removeNotify() {
        transfers.removeObjectTransferListener(this);
        super.removeNotify();
    }

    public void transferStateChanged() {
        update();
    }

    public void transferError(OmeaException e) {
        error = e.getMessage();
        update();
    }

    private void update() {
        ObjectTransferState state = transfers.getObjectTransferState();
        if (state != ObjectTransferState.FAILED)
            error = null;
        if (state == ObjectTransferState.WAITING) {
            status.setText(CommonsLanguage.getText("generics.loading"));
            status.setForeground(UIManager.getColor("Label.foreground"));
        } else if (state == ObjectTransferState.FAILED) {
            String text = CommonsLanguage.getText("generics.loading-failed");
            // With an error message "timeout" the label reads the failure text followed by ":
            // timeout"; with no message only the failure text is shown.
            status.setText(error != null ? text + ": " + error : text);
            status.setForeground(Color.red);
        }
        status.setVisible(state != ObjectTransferState.READY);
        setCursor(state == ObjectTransferState.WAITING ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        // Showing or hiding the label changes the panel's preferred height, so the layout is
        // redone.
        revalidate();
    }
}
