/*
 * Drives the tasks manager window as user anna. It selects group 1 and task 1, checks the task's
 * period fields, and reads the task's state before and after stopping it. It then creates a task
 * from the tasks table and reads the stored record back from the server; component reads run on
 * the event thread through edt.
 */
package solvitix.modules.tasks;

import static org.junit.Assert.*;
import static solvitix.modules.ModuleFixture.*;
import static solvitix.modules.ObjectManagerFixture.*;
import static solvitix.project.SessionFixture.waitFor;

import java.awt.Container;
import java.math.BigInteger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import palio.application.gui.StandardFormFrame;
import solvitix.project.SessionFixture;
import solvitix.util.Language;
import standin.ServerFixture;
import torn.gui.NumericField;
import torn.omea.framework.core.std.ObjectData;

public class TasksManagerTest {
    @Rule
    public ServerFixture server = new ServerFixture();

    @After
    public void close() throws Exception {
        SessionFixture.closeAll();
    }

    // the item of a combo box in the container shown as the text
    private static Object item(Container container, String text) throws Exception {
        // Combos are scanned in layout order, so when two combos hold the same text the earlier
        // one wins; null items are skipped, and null is returned when nothing matches.
        return edt(() -> {
            for (JComboBox combo : all(container, JComboBox.class))
                for (int i = 0; i < combo.getItemCount(); i++)
                    if (combo.getItemAt(i) != null && text.equals(combo.getItemAt(i).toString()))
                        return combo.getItemAt(i);
            return null;
        });
    }

    @Test
    public void aGroupsTaskShowsItsPeriodAndStateAndIsStoppedAndANewTaskGetsItsPeriod() throws Exception {
        Container pane = open(SessionFixture.logOn(server, "anna", "anna"), "TASKS_MANAGER");
        JList groups = edt(() -> all(pane, JList.class).get(0));
        select(groups, id("tasks-groups", 1L));
        JTable tasks = edt(() -> all(pane, JTable.class).get(0));
        select(tasks, 1L);
        // Task 1's period shows as amount 1 in the first numeric field, with hours in the third
        // combo; the fields fill in after the selection, hence the polling.
        waitFor(() -> edt(() -> BigInteger.ONE.equals(all(pane, NumericField.class).get(0).getValue(false))));
        assertEquals(Language.getText("tasks.hours"), edt(() -> all(pane, JComboBox.class).get(2).getSelectedItem().toString()));

        perform(pane, Language.getText("tasks.view-state"), true);
        ViewTaskStateDialog state = (ViewTaskStateDialog) waitFor(() -> SessionFixture.find(ViewTaskStateDialog.class));
        // The dialog is disposed and its first label read in one event-thread call; the running
        // task reports the thread state TIMED_WAITING.
        assertEquals(Language.getText("tasks.state", "TIMED_WAITING"), edt(() -> {
            state.dispose();
            return all(state, JLabel.class).get(0).getText();
        }));
        // Once the task is stopped, asking for its state brings a plain message dialog instead of
        // ViewTaskStateDialog, closed here with OK.
        perform(pane, Language.getText("tasks.stop-task"), false);
        perform(pane, Language.getText("tasks.view-state"), true);
        JDialog idle = dialog(JOptionPane.class);
        assertEquals(Language.getText("tasks.idle-state"), edt(() -> all(idle, JOptionPane.class).get(0).getMessage()));
        answer("OK");

        perform(bar(tasks), Language.getText("actions.creation"), false);
        StandardFormFrame frame = frame();
        fill("name", "Nightly", "object", id("objects", 3L), "period.type", item(frame, Language.getText("tasks.minutes")),
                "period.amount", BigInteger.TWO);
        ObjectData task = (ObjectData) waitFor(() -> named(server, "tasks", "Nightly"));
        // Worked number: amount 2 with unit minutes comes back as 120000 = 2 × 60 × 1000, so the
        // period is stored in milliseconds; the new task also takes the selected group.
        assertEquals(BigInteger.valueOf(120000), task.getAttribute("period"));
        assertEquals(id("tasks-groups", 1L), task.getReference("group"));
    }
}
