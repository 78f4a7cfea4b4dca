package solvitix.modules.tasks;

import java.awt.Container;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.util.Messages;
import palio.application.util.Navigable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;

// The tasks module: the task groups with their properties above, the tasks of the selected group and the
// selected task's properties below.
public class TasksManager extends Module implements Navigable {
    private final Selector groups, tasks;

    public TasksManager(Session session) {
        super(session, "TASKS_MANAGER", Language.getText("tasks.module-title"));
        groups = session.palio().taskGroups.createSelectionPane(true);
        tasks = session.palio().tasks.createSelectionPane(groups);
    }

    public Container createContentPane() {
        return Swing.splitVertical(groups.getPane(),
                Swing.splitHorizontal(tasks.getPane(), session.palio().tasks.createEditor(tasks).getPane()));
    }

    public void requestFocus() {
        tasks.getControl().requestFocus();
    }

    // a task: its group, then the task
    public void showItem(Object item) {
        try {
            OmeaObjectId group = session.palio().context().get((OmeaObjectId) item).getReference("group");
            select(new Selector[] {groups, tasks}, new Object[] {group, item});
        } catch (OmeaException e) {
            Messages.showErrorMessage(e);
        }
    }
}
