// Stand-in for the torn framework's ProcessMonitor: runs a process on its own thread while a wait dialog is shown.
package torn.util.process;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProcessMonitor {
    private final Runnable process;
    private final String message;
    private Component waitDialogParent;

    public ProcessMonitor(Runnable process, String message) {
        this.process = process;
        this.message = message;
    }

    public void setWaitDialogParent(Component parent) {
        waitDialogParent = parent;
    }

    // Shows the wait dialog and runs the process; the dialog closes when the process ends.
    public void start() {
        final JDialog dialog = new JDialog(waitDialogParent instanceof Window ? (Window) waitDialogParent
            : waitDialogParent == null ? null : SwingUtilities.getWindowAncestor(waitDialogParent));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        dialog.getContentPane().add(label, BorderLayout.CENTER);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(waitDialogParent);
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        Thread thread = new Thread(() -> {
            try {
                process.run();
            } finally {
                SwingUtilities.invokeLater(dialog::dispose);
            }
        }, "process: " + message);
        thread.start();
    }
}
