/*
 * MODULES feeds the main window's menu and tool bar, and create maps each of its ids to a module
 * class. openModule finds the session's window, reuses the module already added under the id or
 * creates and adds one, then selects its tab and brings the window to front.
 */
package solvitix.main;

import solvitix.modules.ConnectorsManager;
import solvitix.modules.InstanceManager;
import solvitix.modules.ObjectManager;
import solvitix.modules.PagesManager;
import solvitix.modules.PriviledgesManager;
import solvitix.modules.RolesManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.modules.tasks.TasksManager;
import solvitix.project.Session;

// Opens the modules in the sessions' main windows: one instance per session and module id.
public class ModuleManager {
    // id, title text key, icon
    static final String[][] MODULES = {
        {"OBJECT_MANAGER", "objects.module-title", "cool/objects.gif"},
        {"PAGE_MANAGER", "pages.module-title", "cool/page.gif"},
        {"PRIVILEDGES_MANAGER", "privs.module-title", "cool/key.gif"},
        {"ROLES_MANAGER", "roles.module-title", "cool/roles.gif"},
        {"TASKS_MANAGER", "tasks.module-title", "cool/tasks.gif"},
        {"PROJECT_MANAGER", "project.module-title", "small/green-flag.gif"},
        {"CONNECTORS_MANAGER", "connectors.module-title", "small/search-in-database.gif"},
        {"INSTANCE_MANAGER", "instance.module-title", "cool/table.gif"},
    };

    // The module shown in the session's main window, or null when the session has no window or the id is unknown.
    public static Object openModule(Session session, String id) {
        // without a window there is nowhere to add a module, so nothing is created
        MainFrame frame = MainFrame.getFrame(session);
        if (frame == null)
            return null;
        // a second call with the same id only shows the existing tab
        Module module = frame.getModule(id);
        if (module == null) {
            module = create(session, id);
            // an id missing from create's switch, such as a misspelt one, adds nothing and returns
            // null
            if (module == null)
                return null;
            frame.addModule(module);
        }
        frame.showModule(module);
        return module;
    }

    /**
     * a new instance on each call; its pane, tool bar and menus are built later by
     * MainFrame.addModule
     */
    private static Module create(Session session, String id) {
        switch (id) {
        case "OBJECT_MANAGER": return new ObjectManager(session);
        case "PAGE_MANAGER": return new PagesManager(session);
        case "PRIVILEDGES_MANAGER": return new PriviledgesManager(session);
        case "ROLES_MANAGER": return new RolesManager(session);
        case "TASKS_MANAGER": return new TasksManager(session);
        case "PROJECT_MANAGER": return new ProjectManager(session);
        case "CONNECTORS_MANAGER": return new ConnectorsManager(session);
        case "INSTANCE_MANAGER": return new InstanceManager(session);
        default: return null;
        }
    }
}
