/*
 * Runs work as a BackgroundProcess and, if it is still running 300 ms after start, shows a wait
 * dialog built around the shared bar and note. The timer, the dialog and the finished flag are
 * only touched on the event thread: processFinished and the progress setters post their changes
 * with invokeLater, so a subclass may call them from its worker. start creates the timer that
 * processFinished later stops, so the process has to be started through this start.
 */
package palio.application.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import torn.omea.utils.BackgroundProcess;

// A background process shown to the user by a wait dialog (message, progress bar, note and Cancel button).
// The dialog appears when the work lasts longer than a moment and goes away when it ends; Cancel cancels it.
public abstract class MonitoredBackgroundProcess extends BackgroundProcess {
    /**
     * Window or component the dialog is placed over; null gives a dialog without an owner.
     */
    private final Component parent;
    private final String message;
    private final boolean modal;
    private final JProgressBar bar;
    private final JLabel note = new JLabel(" ");
    /**
     * Created only when the timer fires before the work ends, so it stays null for short runs;
     * processFinished checks for that.
     */
    private JDialog dialog;
    private Timer timer;
    /**
     * Written and read only on the event thread, so a timer event already queued when the work
     * ends still finds it set and shows no dialog.
     */
    private boolean finished;

    // The progress bar is indeterminate.
    public MonitoredBackgroundProcess(String name, boolean modal, Component parent, String message) {
        // Min and max both 0 make max <= min, hence an indeterminate bar.
        this(name, modal, parent, message, 0, 0);
    }

    // The progress bar runs from min to max (indeterminate while max is not above min).
    MonitoredBackgroundProcess(String name, boolean modal, Component parent, String message, int min, int max) {
        super(name);
        this.parent = parent;
        this.message = message;
        this.modal = modal;
        bar = new JProgressBar(min, max);
        // Example: min 0, max 100 gives a filling bar; min 0, max 0 gives a moving indeterminate
        // one until setMaximum raises max above the minimum.
        bar.setIndeterminate(max <= min);
    }

    public Component getParent() {
        return parent;
    }

    public void start() {
        // One-shot delay of 300 ms; Swing timers fire on the event thread, which is where
        // showDialog must build the dialog.
        timer = new Timer(300, e -> showDialog());
        timer.setRepeats(false);
        timer.start();
        // The timer is assigned before the work starts, so it exists even if the work ends at once
        // and processFinished stops it.
        super.start();
    }

    protected void processFinished() {
        SwingUtilities.invokeLater(() -> {
            finished = true;
            timer.stop();
            if (dialog != null)
                dialog.dispose();
        });
    }

    private void showDialog() {
        if (finished || isCanceled())
            return;
        // A Window parent owns the dialog itself, any other component lends its enclosing window,
        // and null stays null.
        Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, message);
        // A modal dialog's setVisible(true) only returns once the dialog is disposed, but events
        // keep being pumped, so the dispose posted by processFinished still runs.
        dialog.setModal(modal);
        JButton cancel = new JButton(CommonsLanguage.getText("generics.cancel"));
        cancel.addActionListener(e -> cancelByUser());
        // The title-bar close goes through cancelByUser like the Cancel button, instead of just
        // hiding the dialog while the work runs on.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelByUser();
            }
        });
        JPanel pane = new JPanel(new BorderLayout(6, 6));
        pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        pane.add(new JLabel(message), BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.add(bar, BorderLayout.NORTH);
        center.add(note, BorderLayout.SOUTH);
        pane.add(center, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(cancel);
        pane.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(pane);
        dialog.pack();
        // Widened to at least 360 pixels so a short message still leaves room for the bar.
        dialog.setSize(Math.max(dialog.getWidth(), 360), dialog.getHeight());
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Only reached from the dialog's own controls, so the dialog is set; it goes at once, and the
     * later dispose in processFinished has no further effect.
     */
    private void cancelByUser() {
        cancel();
        dialog.dispose();
    }

    protected void setMaximum(final int max) {
        SwingUtilities.invokeLater(() -> {
            bar.setMaximum(max);
            // Same rule as the constructor: a maximum at or below the minimum turns the bar back
            // to indeterminate.
            bar.setIndeterminate(max <= bar.getMinimum());
        });
    }

    protected void setProgress(final int value) {
        // Posted to the event thread so worker code may call it; JProgressBar clamps values
        // outside its range to the minimum or maximum.
        SwingUtilities.invokeLater(() -> bar.setValue(value));
    }

    protected void setProgressAndNote(final int value, final String text) {
        SwingUtilities.invokeLater(() -> {
            bar.setValue(value);
            note.setText(text);
        });
    }
}
