/*
 * Each window registers itself in a static map keyed by its session, which ModuleManager and
 * Module.getFrame use to find it, and it leaves the map on dispose. addModule builds a module's
 * pane, tool bar and menus once. Selecting a tab puts that module's menus after the fixed session
 * menus and its tool bar into the tool bar panel. Every window shows one log document, which a
 * handler on the root logger fills on the Swing event thread. The session's end disposes the
 * window.
 */
package solvitix.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import solvitix.Application;
import solvitix.modules.PreferencesEditor;
import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.session.CommonsSession;
import palio.application.session.SessionListener;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.ErrorTranslator;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.util.Property;
import torn.util.ResourceManager;

// A session's main window, open while the session is: the modules in tabs, the selected module's menus and
// tool bar beside the window's own, and the Designer log (records of the "solvitix" and "palio" loggers).
public class MainFrame extends CommonFrame {
    /**
     * one window per session; getFrame returns null for a session whose window is closed or not
     * yet built
     */
    private static final Map<CommonsSession, MainFrame> frames = new HashMap<CommonsSession, MainFrame>();
    /**
     * shared by every window's log view, so each of them shows the same records
     */
    private static final PlainDocument log = new PlainDocument();

    static {
        // installed once when the class loads; a record is kept only if its logger name starts
        // with solvitix or palio, and a null logger name becomes the string "null" and is dropped
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                String name = String.valueOf(record.getLoggerName());
                if (!isLoggable(record) || !(name.startsWith("solvitix") || name.startsWith("palio")))
                    return;
                // %tT turns the record's millis into hours:minutes:seconds, followed by the
                // level's localized name and the raw message
                final StringBuilder text = new StringBuilder(String.format("%tT %s %s", record.getMillis(),
                        record.getLevel().getLocalizedName(), record.getMessage()));
                if (record.getThrown() != null)
                    text.append(": ").append(ErrorTranslator.getErrorMessage(record.getThrown()));
                // each parameter goes on its own line; the message itself is not formatted with
                // them
                if (record.getParameters() != null)
                    for (Object parameter : record.getParameters())
                        text.append('\n').append(parameter);
                // the document is changed only on the event thread, because records may be
                // published from any thread while the log view reads the same document
                SwingUtilities.invokeLater(() -> {
                    try {
                        log.insertString(log.getLength(), text.append('\n').toString(), null);
                    } catch (BadLocationException e) {
                        // the end of the log is a valid place
                    }
                });
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public static MainFrame getFrame(CommonsSession session) {
        return frames.get(session);
    }

    private final Session session;
    private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JMenuBar menuBar = new JMenuBar();
    private final JPanel toolBars = new JPanel(new BorderLayout());
    /**
     * the number of session menus built in the constructor; menus past this index belong to the
     * selected module
     */
    private final int fixedMenus;
    /**
     * the module tool bar now in the centre of toolBars, kept so that it can be removed on the
     * next tab change
     */
    private Component moduleToolBar;

    // closes the window with the session, and brings it to front when the session becomes the active one
    private final Listener listener = new Listener();

    private class Listener extends WindowAdapter implements SessionListener, WorkspaceListener {
        public void sessionFinished(CommonsSession s) {
            dispose();
        }

        public void activeSessionChanged(CommonsSession oldSession, CommonsSession newSession) {
            if (newSession == session)
                toFront();
        }

        public void windowActivated(WindowEvent e) {
            WorkspaceManager.setActiveContext(session);
        }

        public void sessionStarted(CommonsSession s) {
        }

        public void connectionEstablished(CommonsSession s) {
        }

        public void connectionLost(CommonsSession s, Exception cause) {
        }

        public void sessionAdded(CommonsSession s) {
        }

        public void sessionRemoved(CommonsSession s) {
        }
    }

    public MainFrame(final Session session) {
        super(Language.getText("main.title", session.getName()));
        this.session = session;
        // registered before openModule below, which finds this window through getFrame
        frames.put(session, this);
        setIconImage(ResourceManager.getIcon("icon/designer16x16.gif").getImage());
        // Escape is the editors' key here, not a way to close the window
        getRootPane().unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

        SessionsPane.SessionAction sessions = SessionsPane.getSessionsAction();
        sessions.setSession(session);
        List<Object> moduleActions = new ArrayList<Object>();
        // each entry holds the module id, a text key and an icon; its action opens that module in
        // this session or shows it again
        for (final String[] module : ModuleManager.MODULES)
            moduleActions.add(action(Language.getText(module[1]), module[2], () -> ModuleManager.openModule(session, module[0])));
        Action preferences = action(Language.getText("prefs.module-title"), "small/options.gif", () -> new PreferencesEditor());
        Action refresh = action(Language.getText("main.refresh-data"), "cool/refresh.gif", session::refreshData);

        menuBar.add(GUIUtils.createMenu(Language.getText("main.session"), new Object[] {
            sessions, preferences, refresh, "-", action(Language.getText("main.close"), "small/unplug.gif", this::close)}));
        menuBar.add(GUIUtils.createMenu(Language.getText("main.modules"), moduleActions.toArray()));
        menuBar.add(Navigation.createJumpToMenu(session));
        fixedMenus = menuBar.getMenuCount();
        setJMenuBar(menuBar);

        // the same module actions, framed by the session switcher and refresh, form the fixed left
        // part of the tool bar; the list is changed only after the Modules menu was built from it
        moduleActions.add(0, sessions);
        moduleActions.add(1, "-");
        moduleActions.add("-");
        moduleActions.add(refresh);
        toolBars.add(Swing.toolBar(false, moduleActions.toArray()), BorderLayout.WEST);

        // also runs when the first module is added, because adding a tab to an empty tabbed pane
        // selects it
        tabs.addChangeListener(e -> moduleSelected());
        JTextArea logView = new JTextArea(log);
        logView.setEditable(false);
        logView.setRows(6);
        JSplitPane split = Swing.splitVertical(tabs, new JScrollPane(logView));
        // extra height goes to the module tabs, while the log keeps its size
        split.setResizeWeight(1);
        JPanel content = new JPanel(new BorderLayout());
        content.add(toolBars, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        setContentPane(content);

        session.addSessionListener(listener);
        WorkspaceManager.addWorkspaceListener(listener);
        addWindowListener(listener);
        // the object manager is always the first tab
        ModuleManager.openModule(session, "OBJECT_MANAGER");
        Home.getGlobalConfiguration().connect(this, "application.main.frame");
        setVisible(true);
    }

    /**
     * the same icon serves the tool bar and the menu item, and the name doubles as the tooltip
     */
    private static Action action(String name, String icon, final Runnable run) {
        return new ExtendedAction(name, new Property(Action.SHORT_DESCRIPTION, name),
                new Property(Action.SMALL_ICON, ResourceManager.getIcon(icon)),
                new Property("MenuItemIcon", ResourceManager.getIcon(icon))) {
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
    }

    Module getModule(String id) {
        return modules.get(id);
    }

    /**
     * the parts are created once, and moduleSelected reuses them on every tab change
     */
    void addModule(Module module) {
        module.pane = module.createContentPane();
        module.toolBar = module.createToolBar();
        module.menus = module.createMenuBar();
        modules.put(module.id, module);
        tabs.addTab(module.title, module.pane);
    }

    void showModule(Module module) {
        // selecting a different tab fires the change listener and so moduleSelected; if the tab is
        // already selected, no change event fires
        tabs.setSelectedComponent(module.pane);
        toFront();
    }

    // shows the menus and tool bar of the selected module
    private void moduleSelected() {
        // finds the module whose pane is the selected tab; with no match nothing changes
        for (final Module module : modules.values()) {
            if (module.pane != tabs.getSelectedComponent())
                continue;
            // removes the previous module's menus from the end back to fixedMenus
            while (menuBar.getMenuCount() > fixedMenus)
                menuBar.remove(fixedMenus);
            for (Component menu : module.menus)
                menuBar.add(menu);
            if (moduleToolBar != null)
                toolBars.remove(moduleToolBar);
            moduleToolBar = module.toolBar;
            if (moduleToolBar != null)
                toolBars.add(moduleToolBar, BorderLayout.CENTER);
            menuBar.revalidate();
            menuBar.repaint();
            toolBars.revalidate();
            toolBars.repaint();
            // focus moves only after the pending layout and repaint work
            SwingUtilities.invokeLater(module::requestFocus);
        }
    }

    public void close() {
        Application.closeSessionWithConfirm(this, session);
    }

    // when the last main window closes, the new-session window shows again
    public void dispose() {
        // removed first, so the emptiness check below no longer counts this window
        frames.remove(session);
        session.removeSessionListener(listener);
        WorkspaceManager.removeWorkspaceListener(listener);
        for (Module module : modules.values())
            module.disposables.disposeAll();
        super.dispose();
        if (frames.isEmpty())
            SessionsPane.showNewConnectionDialog();
    }
}
