/*
 * Builds a lazily created Swing pane that lists remote servers and, under each server, the
 * instance names it reports. A small toolbar adds or deletes servers, and popup menus refresh a
 * server or open a session on an instance. The first getPane call creates the shared static tree
 * model, fills it from the user preferences and wires up the tree, selector and menus. The other
 * static methods work on those static fields, so they expect getPane to have run first. A server's
 * instance list is fetched in a background process the first time the tree asks for its children,
 * or again on request, and the result is written back into the model; adding or deleting a server
 * through the pane rewrites the stored list in preferences.
 */
package solvitix.modules.start;

import java.awt.Component;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreePath;

import solvitix.Application;
import solvitix.gui.MenuFactory;
import solvitix.project.AnonymousConnector;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.services.ServiceCenter;

import torn.dynamic.Factory;
import torn.dynamic.StaticInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.gui.form.FieldValidator;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormField;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.BeanFunction;
import torn.omea.gui.functions.FixedFunction;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.utils.BackgroundProcess;
import torn.util.ResourceManager;
import torn.util.TextUtils;

/**
 * All state and behaviour is static, so the class holds one pane and one server list.
 */
public class ServerInstancesPane
{
    /**
     * Created once by initialize. Servers sit as children of ObjectTreeModel.ROOT and instances as
     * children of their server.
     */
    private static StaticTreeModel servers;
    private static TreeSelector selector;
    /**
     * Holds the finished component; while it is null, initialize has not run yet.
     */
    private static Component pane;
    private static JTree jTree;

    public static Component getPane()
    {
        // Only the first call builds anything; later calls return the same component.
        if (pane == null)
            initialize();

        return pane;
    }

    private static void initialize()
    {
        // Children are ordered by a layered comparator: first the title slot of the server content
        // model, then the title slot of the instance content model. Both slots come from getName.
        servers = new ServerInstances(Comparators.layers(new Comparator[] {
                Comparators.function(serverContent.extractSlot("title")),
                Comparators.function(instanceContent.extractSlot("title"))}));

        // The list is loaded before the tree exists and with saving turned off, so reading the
        // stored list never writes it back.
        loadServersFromPreferences();
        jTree = new CommonTree(servers, new ObjectChangesModel[0]);
        jTree.setShowsRootHandles(true);
        jTree.setRootVisible(false);
        // The renderer gets both content models, so server nodes and instance nodes each show
        // their own title, and servers also show an icon.
        jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[] {
                serverContent, instanceContent}));

        selector = new TreeSelector(jTree, new JScrollPane(jTree), servers, null);
        selector.setAutoSelectionEnabled(false);
        selector.setPopupHandler(new SelectorPopupHandler()
        {
            public JPopupMenu createMenuForObject(Object object)
            {
                // Picks the menu by node type; any other object gets null.
                if (object instanceof PalioServer)
                    return serverMenu();
                else if (object instanceof PalioInstance)
                    return instanceMenu();
                else
                    return null;
            }

            public void performDoubleClick(Object object)
            {
                // A double-click opens a session only on an instance; on a server it does nothing
                // here.
                if (object instanceof PalioInstance)
                    instance_connect();
            }
        });

        // Wraps the selector in a small top menu carrying the pane title and the add and remove
        // actions.
        pane = MenuFactory.appendSmallTopMenu(selector, Language.getText("sessions.servers.title"),
                new Object[] {action_addServer, action_removeServer}, null).getPane();
    }


    // -----------------------------------------------------------------------
    //                                          palio server instances model
    // -----------------------------------------------------------------------

    public static class PalioInstance
    {
        // ------------------------------------------------------------------

        private final PalioServer server;
        /**
         * The name as reported by the server. It is both the title shown in the tree and the name
         * passed when opening a session.
         */
        private final String name;

        // ------------------------------------------------------------------

        public PalioInstance(PalioServer server, String name)
        {
                this.server = server;
                this.name = name;
        }

        public String getName()
        {
                return name;
        }

        public void startLogon()
        {
                // Opens a session with the owning server's host and port together with this
                // instance name.
                Application.openSession(server.host, server.port, name);
        }

        // ------------------------------------------------------------------
    }

    /**
     * Content model for instance nodes, built when the class loads. Its title slot reads getName
     * and feeds both the renderer and the sort order.
     */
    @SuppressWarnings("unchecked")
    private static final DefaultContentModel<PalioInstance> instanceContent = instanceContent();

    @SuppressWarnings("unchecked")
    private static DefaultContentModel<PalioInstance> instanceContent()
    {
        DefaultContentModel<PalioInstance> content = new DefaultContentModel(Spaces.javaClass(PalioInstance.class));
        content.add("title", new BeanFunction(PalioInstance.class, "getName"));

        return content;
    }

    // -----------------------------------------------------------------------

    private static JPopupMenu instanceMenu = null;

    /**
     * Built on first use and then reused for every instance popup.
     */
    private static JPopupMenu instanceMenu()
    {
        if (instanceMenu == null)
        {
            instanceMenu = new JPopupMenu();
            instanceMenu.add(GUIUtils.createMenuItem(
                    ActionBuilder.action_generic(
                            Language.getText("sessions.servers.connect-instance"),
                            "small/plug.gif",
                            new StaticInvocation(ServerInstancesPane.class, "instance_connect"))));
        }
        return instanceMenu;
    }

    /**
     * Reads the current selection and casts it to PalioInstance, so it expects an instance to be
     * selected.
     */
    public static void instance_connect()
    {
        ((PalioInstance)selector.getSelectedItem()).startLogon();
    }


    // -----------------------------------------------------------------------
    //                                                      palio server
    // -----------------------------------------------------------------------

    public static class PalioServer
    {
        // -------------------------------------------------------------------

        private final String host;
        private final int port;
        /**
         * Filled in by update from the server's reply. It is null until then, and getName leaves
         * it out while it is null or empty.
         */
        private String version;
        /**
         * Set as soon as update starts. Because updateIfNever runs on every getChildCount call,
         * this flag limits automatic fetches to one per server.
         */
        private boolean anytimeStarted = false;
        /**
         * The current or most recent fetch, kept so that a new update can cancel it before
         * starting another.
         */
        private BackgroundProcess lastProcess = null;

        // -------------------------------------------------------------------

        public String getVersion()
        {
            return version;
        }

        public PalioServer(String host, int port)
        {
            this.host = host;
            this.port = port;
        }

        public String getName()
        {
            // Host db on the default port with version v gives "db (v)"; port 8080 with no version
            // gives "db:8080".
            StringBuffer buffer = new StringBuffer(64);
            buffer.append(host);
            if (5465 != port) // default TCP/IP port
                buffer.append(':').append(port);
            if (version != null && version.length() > 0)
                buffer.append(' ').append('(').append(version).append(')');
            return buffer.toString();
        }

        public void updateIfNever()
        {
            if (!anytimeStarted)
                update();
        }

        public void update()
        {
            anytimeStarted = true;

            // A refresh that is still running is cancelled, so its results are not applied after
            // the new request's results.
            if (lastProcess != null)
                lastProcess.cancel();

            // Runs the request in the background and shows the wait text over the selector's pane.
            lastProcess = new MonitoredBackgroundProcess("Asking for server's instance list", false,
                                                         selector.getPane(),
                                                         Language.getText("sessions.servers.update-please-wait"))
                    {
                        public void performProcess() throws BackgroundProcess.CanceledException
                        {
                            try
                            {
                                // An anonymous client is opened for each update. The call is
                                // finished in the inner finally and the client shut down in the
                                // outer one, however the exchange ends.
                                Client client = AnonymousConnector.anonymousClient(host, port);
                                try
                                {
                                    Call call = client.newCall("palio.commons");
                                    try
                                    {
                                        // The exchange on the palio.commons call is ordered: the
                                        // version request is answered first, then the instance
                                        // list request.
                                        call.say(ServiceCenter.COMMONS_VERSION);
                                        final String version = (String)call.listenTo();
                                        // Model changes are passed as Runnables to
                                        // executeGUI_ifNotCancelled rather than made directly in
                                        // performProcess. The version appears before the instance
                                        // list arrives.
                                        executeGUI_ifNotCancelled(new Runnable() {
                                            public void run()
                                            {
                                                PalioServer.this.version = version;
                                                servers.refreshObject(PalioServer.this);
                                            }
                                        });

                                        // A cancel between the two requests stops the process
                                        // here, before the instance list is asked for.
                                        if (isCanceled())
                                            throw new BackgroundProcess.CanceledException();

                                        call.say(ServiceCenter.COMMONS_INSTANCES);
                                        final String[] instances = (String[])(call.listenTo());
                                        executeGUI_ifNotCancelled(new Runnable() {
                                            public void run()
                                            {
                                                // Old children are removed first, so a repeated
                                                // update replaces the list instead of appending to
                                                // it. An empty array leaves the server with no
                                                // children.
                                                servers.removeChildren(PalioServer.this);
                                                for (String instance : instances)
                                                    servers.addChild(PalioServer.this,
                                                                     new PalioInstance(PalioServer.this, instance));

                                                // Collapsing and then expanding the server's path
                                                // makes the tree show the new children opened out.
                                                TreePath path = new TreePath(new Object[] {ObjectTreeModel.ROOT, PalioServer.this});
                                                jTree.collapsePath(path);
                                                jTree.expandPath(path);
                                            }
                                        });
                                    }
                                    finally { client.finishCall(call); }
                                }
                                finally { client.shutdown(); }
                            }
                            catch (final OmeaException e)
                            {
                                // An OmeaException from either request is shown as an error
                                // message. A version that was already received stays in place.
                                executeGUI_ifNotCancelled(new Runnable() {
                                    public void run() { Messages.showErrorMessage(e); }
                                });
                            }
                        }
                    };

            lastProcess.start();
        }

        /**
         * Two servers match when both host and port are equal, and addServer uses this to find
         * duplicates. The parameter is declared as PalioServer, so this overload is chosen where
         * the argument's static type is PalioServer, as it is in addServer.
         */
        public boolean equals(PalioServer anotherServer)
        {
            return host.equals(anotherServer.host) && port == anotherServer.port;
        }

        // ------------------------------------------------------------------
    }

    /**
     * Content model for server nodes. The title includes a non-default port and the version, and
     * every server shows the same fixed icon.
     */
    @SuppressWarnings("unchecked")
    private static final DefaultContentModel<PalioServer> serverContent = createServerContent();

    @SuppressWarnings("unchecked")
    private static DefaultContentModel<PalioServer> createServerContent()
    {
        DefaultContentModel<PalioServer> content = new DefaultContentModel(Spaces.javaClass(PalioServer.class));
        content.add("title", new BeanFunction(PalioServer.class, "getName"));
        content.add("icon", new FixedFunction(ResourceManager.getIcon("cool/green-dot.gif")));

        return content;
    }

    // -----------------------------------------------------------------------

    private static JPopupMenu serverMenu = null;

    /**
     * Built on first use and then reused for every server popup.
     */
    private static JPopupMenu serverMenu()
    {
        if (serverMenu == null)
        {
            serverMenu = new JPopupMenu();
            serverMenu.add(GUIUtils.createMenuItem(
                    ActionBuilder.action_generic(
                            Language.getText("sessions.servers.update"),
                            "cool/refresh.gif",
                            new StaticInvocation(ServerInstancesPane.class, "server_updateData"))));
        }
        return serverMenu;
    }

    /**
     * Expects a server to be selected. It always starts a new fetch, even when the list has been
     * loaded before.
     */
    public static void server_updateData()
    {
        ((PalioServer)selector.getSelectedItem()).update();
    }

    // -----------------------------------------------------------------------

    private static final Action action_addServer =
            ActionBuilder.action_generic(
                    Language.getText("sessions.servers.add"),
                    "cool/plus.gif",
                    new StaticInvocation(ServerInstancesPane.class, "createServer"));

    /**
     * These actions, like the popup menus, refer to createServer, deleteServer and the other
     * handlers by name string, so renaming those methods breaks them.
     */
    private static final Action action_removeServer =
            ActionBuilder.action_generic(
                    Language.getText("sessions.servers.delete"),
                    "cool/minus.gif",
                    new StaticInvocation(ServerInstancesPane.class, "deleteServer"));

    /**
     * The dialog is created by the factory with the selector's pane as its parent, through
     * WindowPopupManager.reuseOneWindow.
     */
    private static final WindowPopupProxy createServerFrameProxy =
            WindowPopupManager.reuseOneWindow(new Factory() {
                public Object createObject()
                {
                    return new CreateServerFrame(selector.getPane());
                }
            });

    public static void createServer()
    {
        createServerFrameProxy.popupWindow();
    }

    public static void deleteServer()
    {
        // With nothing selected, nothing is removed.
        Object selected = selector.getSelectedItem();
        if (selected == null)
            return;

        // When an instance is selected, its whole server is removed, together with the saved
        // entry.
        if (selected instanceof PalioServer)
            removeServer((PalioServer)selected, true);
        else if (selected instanceof PalioInstance)
            removeServer(((PalioInstance)selected).server, true);
    }

    // -----------------------------------------------------------------------

    private static class CreateServerFrame extends StandardFormFrame
    {
        // -------------------------------------------------------------------

        public CreateServerFrame(Component parent)
        {
            super(Language.getText("sessions.servers.add-title"), 75);
            // The dialog is modal and takes its parent frame from the given component.
            setModal(true);
            setParentFrameFromComponent(parent);

            setupFrame();
            pack();

            // When the component sits inside a JViewport, the dialog is centred on the viewport
            // instead.
            if (parent.getParent() instanceof JViewport)
                parent = parent.getParent();
            GUIUtils.centerOn(this, parent);
        }

        protected Form createForm()
        {
            StandardForm form = new StandardForm();
            form.addStringField("host", Language.getText("sessions.servers.host"), 2);
            form.addNumericField("port", Language.getText("sessions.servers.port"), Integer.class, 8);
            form.addFieldValidator("host", FieldValidators.notNull());
            // Colons are refused because the stored list writes host and port as host:port. A host
            // such as a:b would be saved as a:b and read back as host a with port b, which fails
            // to parse and is dropped.
            form.addFieldValidator("host", new FieldValidator() {
                public void validate(FormField field) throws FieldValidationException
                {
                    Object value = field.getContents();
                    if (value instanceof String && ((String)value).indexOf(":") != -1)
                        throw new FieldValidationException(Language.getText("sessions.servers.illegal-host"));
                }
            });
            // The port field starts at 5465, the same default used elsewhere in this class.
            form.setField("port", 5465); // TODO: odstranit hard-coded konstantu
            form.acceptContents();
            return form;
        }

        protected boolean performAction()
        {
            Form form = getForm();
            String host = (String)form.getField("host");
            Integer port = (Integer)form.getField("port");
            // An empty port falls back to 5465. addServer saves the preferences and returns either
            // the new server or an existing one with the same host and port, and that server
            // becomes selected.
            selector.setSelectedItem(addServer(host, (port != null) ? port.intValue() :
                                                        5465, true)); // TODO: odstranit hard-coded konstantu

            return true;
        }

        // -------------------------------------------------------------------
    }


    // -----------------------------------------------------------------------
    //                                          persistence of server list
    // -----------------------------------------------------------------------

    private static final Preferences prefs = Preferences.userRoot().node("solviTix/start");

    private static void loadServersFromPreferences()
    {
        // Entries are joined by '|', each as a bare host or as host:port; for example, a|b:8080
        // gives host a on 5465 and host b on 8080.
        String _servers = prefs.get("servers", null);
        if (_servers != null && _servers.length() > 0)
        {
            for (String server : TextUtils.split(_servers, '|'))
            {
                int indexOfPort = server.indexOf(':');
                // A missing colon means the default port. A colon at the start or end, as in :8080
                // or host:, shows an error and the loop goes on with the remaining entries.
                if (indexOfPort == -1)
                    addServer(server, 5465, false); // TODO: odstranit hard-coded konstantu
                else if (indexOfPort==0 || indexOfPort==(server.length()-1))
                    Messages.showErrorMessage("Server list taken from preferences is corrupted");
                else
                {
                    // A port that is not a number, as in host:abc, makes parseInt throw, and the
                    // entry is skipped without a message.
                    try
                    {
                        addServer(server.substring(0, indexOfPort),
                                  Integer.parseInt(server.substring(indexOfPort+1, server.length())),
                                  false);
                    }
                    catch (NumberFormatException e)
                    {}
                }
            }
        }
    }

    private static void storeServersToPreferences()
    {
        // Rebuilds the whole list from the root's children in model order. With no servers it
        // stores an empty string, which loading treats as having no entries.
        StringBuffer buffer = new StringBuffer(256);
        int s = servers.getChildCount(ObjectTreeModel.ROOT);
        for (int i=0; i<s; i++)
        {
            PalioServer server = (PalioServer)servers.getChild(ObjectTreeModel.ROOT, i);
            if (buffer.length() > 0)
                buffer.append('|');
            buffer.append(server.host);
            // Only non-default ports are written, which matches the bare-host rule used when
            // loading.
            if (server.port != 5465) // TODO: odstranit hard-coded konstantu
                buffer.append(':').append(server.port);
        }
        prefs.put("servers", buffer.toString());
    }

    private static PalioServer addServer(String host, int port, boolean savePreferences)
    {
        PalioServer newServer = new PalioServer(host, port);
        // A linear scan over the root's children finds a server with the same host and port. A
        // duplicate is neither added nor saved, and the existing server is returned.
        int s = servers.getChildCount(ObjectTreeModel.ROOT);
        for (int i=0; i<s; i++)
        {
            PalioServer existing = (PalioServer)servers.getChild(ObjectTreeModel.ROOT, i);
            if (existing.equals(newServer))
                return existing; // we already have this server
        }

        // Only a server that is really new is added and, when asked, saved.
        servers.addChild(ObjectTreeModel.ROOT, newServer);
        if (savePreferences)
            storeServersToPreferences();
        return newServer;
    }

    private static void removeServer(PalioServer server, boolean savePreferences)
    {
        // Removes the server node from the model; the stored list is rewritten only when
        // savePreferences is true.
        servers.remove(server);
        if (savePreferences)
            storeServersToPreferences();
    }


    // -----------------------------------------------------------------------

    private static class ServerInstances extends StaticTreeModel
    {
        // -------------------------------------------------------------------

        public ServerInstances(Comparator sorter)
        {
                super(sorter);
        }

        public boolean isLeaf(Object parent)
        {
            // Servers always report themselves as non-leaf, so the tree shows an expander before
            // any instance has been fetched.
            if (parent instanceof PalioServer)
                return false;
            else
                return super.isLeaf(parent);
        }

        public int getChildCount(Object parent)
        {
            // Asking for a server's child count starts its first fetch. The count returned is the
            // current one, so it is zero until the background process adds the instances.
            if (parent instanceof PalioServer)
                ((PalioServer)parent).updateIfNever();
            return super.getChildCount(parent);
        }

        // -------------------------------------------------------------------
    }


    // -----------------------------------------------------------------------
}
