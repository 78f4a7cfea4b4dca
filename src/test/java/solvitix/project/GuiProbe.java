package solvitix.project;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Test helper: finds components, answers option-pane dialogs, and collects what a logger publishes.
public class GuiProbe {
    // the components of the type inside the container, in layout order
    public static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: a container's matches come right after it and before its later siblings; a
        // matching container is searched as well.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type));
        }
        return found;
    }

    public static <T> T first(Container container, Class<T> type, Predicate<T> test) {
        // Null when nothing matches.
        return all(container, type).stream().filter(test).findFirst().orElse(null);
    }

    // waits for a showing option-pane dialog
    public static JOptionPane optionPane() throws Exception {
        return (JOptionPane) SessionFixture.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && !all(w, JOptionPane.class).isEmpty())
                    return all(w, JOptionPane.class).get(0);
            return null;
        });
    }

    // closes the option pane's dialog with the value, as its button does
    public static void answer(JOptionPane pane, Object value) throws Exception {
        // A dialog made by JOptionPane closes when its value is set, just as when a button is
        // pressed.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    public static class Log extends Handler {
        /**
         * Records arrive on whatever thread logs while the test reads them, so the list must allow
         * both at once.
         */
        public final List<LogRecord> records = new CopyOnWriteArrayList<>();
        private final Logger logger;

        public Log(String name) {
            logger = Logger.getLogger(name);
            // The handler stays attached until close, so every Log must be closed after the test.
            logger.addHandler(this);
        }

        public void publish(LogRecord record) {
            records.add(record);
        }

        public void flush() {
        }

        public void close() {
            logger.removeHandler(this);
        }

        // waits for a record with the message
        public LogRecord waitFor(String message) throws Exception {
            // Matches the raw message, before any parameters are filled in.
            return (LogRecord) SessionFixture.waitFor(() -> records.stream().filter(r -> message.equals(r.getMessage())).findFirst().orElse(null));
        }
    }
}
