/*
 * A modal dialog built and shown by its constructor: a label with the thread state above a
 * read-only area listing the stack frames one per line, each prefixed with "at". Because it is
 * modal, the constructor returns only after the dialog closes, and closing disposes it.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import solvitix.util.Language;

import palio.application.gui.Borders;

// Shows the state of a running task and where its thread is.
public class ViewTaskStateDialog extends JDialog {
    public ViewTaskStateDialog(Frame owner, Long taskId, Thread.State state, StackTraceElement[] stackTrace) {
        super(owner, Language.getText("tasks.state-title", taskId.toString()), true);
        StringBuilder text = new StringBuilder();
        // A null stack trace leaves the area empty; the task id and the state must not be null
        // because their text goes into the title and label.
        if (stackTrace != null)
            for (StackTraceElement element : stackTrace)
                text.append("at ").append(element).append('\n');
        JTextArea trace = new JTextArea(text.toString(), 15, 60);
        trace.setEditable(false);
        JLabel label = new JLabel(Language.getText("tasks.state", state.toString()));
        label.setBorder(Borders.empty6Pixels);
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(trace), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
