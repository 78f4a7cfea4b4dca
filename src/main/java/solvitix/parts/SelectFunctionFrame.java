/*
 * Shows a window for picking a function: a sorted tree of modules and functions from the session's
 * function manager, and beside it the selected item's declaration and a slice of its Javadoc page.
 * Each tree selection runs selectionChanged, which records currentModule and currentFunction and
 * calls refreshDocumentation. That method either renders a cached page or starts a background
 * download for the module, marking the cache entry with LOADING so that a second selection does
 * not start a second download. When a download finishes, the page is cached and
 * refreshDocumentation runs again, and showDocumentation cuts out the relevant fragment using
 * fixed Javadoc markers.
 */
package solvitix.parts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.modules.functions.ModuleInfo;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonTree;
import palio.application.gui.SelectionFrame;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.MethodInvocation;
import torn.gui.ButtonPane;
import torn.gui.DottedBar;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.TreeSorter;
import torn.omea.utils.BackgroundProcess;
import torn.prefs.Preferences;
import torn.util.GenericTreeSelectionListener;
import torn.util.Property;
import torn.util.ResourceManager;

public class SelectFunctionFrame extends SelectionFrame implements SwingConstants {

    /**
     * The Insert button refers to selectFunction by its name as a string, so that name and the
     * public method below must stay in step.
     */
    private Action action_selectFunction = new GenericAction(
            CommonsLanguage.getText("generics.insert"),
            new Property("SmallIcon", ResourceManager.getIcon("basic/ok.gif")),
            new MethodInvocation(this, "selectFunction")
    );
    private Action action_cancel = new GenericAction(
            CommonsLanguage.getText("generics.cancel"),
            new Property("SmallIcon", ResourceManager.getIcon("basic/cancel.gif")),
            new MethodInvocation(this, "close")
    );

    private final JTree functionTree;

    /**
     * Field initializers run after super and before this body, so declaration, documentation and
     * both actions already exist when setupFrame uses them, even though some are declared further
     * down.
     */
    public SelectFunctionFrame(Session context) {
        super(Language.getText("functions.title"), false);
        // The tree must be assigned before setupFrame, because setupFrame registers listeners and
        // a renderer on it.
        functionTree =new CommonTree(new TreeSorter(
                FunctionManager.getFunctionManager(context).getFunctionTreeModel()
        ));
        setupFrame();
    }

    private final JEditorPane declaration = new JEditorPane("text/html", "");
    private final JEditorPane documentation = new JEditorPane("text/html", "");
    private static final Color textPaneBackground=new Color(255,255,204);

    private void setupFrame() {
        declaration.setBackground(textPaneBackground);
        documentation.setBackground(textPaneBackground);
        // The listener calls selectionChanged by name, so that method must stay public and keep
        // its name.
        functionTree.getSelectionModel().addTreeSelectionListener(new GenericTreeSelectionListener(this, "selectionChanged"));
        functionTree.setShowsRootHandles(true);
        // The root is hidden, so modules appear as the top-level nodes with expand handles.
        functionTree.setRootVisible(false);
        functionTree.setBorder(Borders.empty2Pixels);
        functionTree.setCellRenderer(new DefaultTreeCellRenderer() {

            private final Icon functionIcon = ResourceManager.getIcon("bullets/function.gif");
            private final Icon moduleIcon = ResourceManager.getIcon("bullets/module.gif");

            // Lets the default renderer set the text and colours first, then swaps only the icon;
            // nodes that are neither modules nor functions keep the default icon.
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof ModuleInfo) setIcon(moduleIcon);
                else if (value instanceof FunctionInfo) setIcon(functionIcon);
                return this;
            }
        });
        final Component treePane = GUIUtils.createBox(BoxLayout.Y_AXIS, 0, new Component[] {
            GUIUtils.centerHorizontally(new JLabel(Language.getText("functions.title"))),
            Box.createVerticalStrut(2),
            new JScrollPane(functionTree)
        });
        // The tree side gets 40 percent of the split's width, and the description pane gets the
        // rest.
        final JSplitPane split = Utils.createHorizontalSplit(treePane, createDescriptionPane(), 0.40f);
        final ButtonPane buttonBar = GUIUtils.createButtonBar(true, new Object[] {
            action_selectFunction,
            action_cancel
        });
        buttonBar.setAllButtonsHaveEqualSize(true);
        buttonBar.setBorder(Borders.empty6Pixels);
        setContentPane(Swing.borderVertical(0, null, split, buttonBar));
        pack();
        GUIUtils.centerOnScreen(this);
        // A double click on the tree fires the same action as the Insert button, so it is filtered
        // the same way by selectFunction.
        Utils.onDoubleClick(functionTree, action_selectFunction);
    }

    /**
     * The header's maximum height is pinned to its preferred height, so extra vertical space goes
     * to the scrollers, whose maximum size is unbounded.
     */
    private Component createHeader(String text) {
        final JLabel label = new JLabel(text);
        final DottedBar leftBar = new DottedBar(1, new Insets(2, 2, 2, 6));
        final DottedBar rightBar = new DottedBar(1, new Insets(2, 6, 2, 2));
        label.setForeground(Color.black);
        final JPanel box = GUIUtils.createHorizontalPanel();
        box.add(leftBar);
        box.add(label);
        box.add(rightBar);
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, box.getPreferredSize().height));
        return box;
    }

    private Component createDescriptionPane() {
        declaration.setEditable(false);
        declaration.setBorder(Borders.empty2Pixels);
        documentation.setEditable(false);
        documentation.setBorder(Borders.empty2Pixels);
        final JScrollPane declarationScroller = new JScrollPane(declaration);
        final JScrollPane documentationScroller = new JScrollPane(documentation);
        // With preferred heights of 100 and 400, the documentation area starts four times taller
        // than the declaration area.
        declarationScroller.setPreferredSize(new Dimension(300, 100));
        declarationScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        documentationScroller.setPreferredSize(new Dimension(300, 400));
        documentationScroller.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        final JPanel pane = GUIUtils.createVerticalPanel();
        pane.add(createHeader(Language.getText("functions.declaration")));
        pane.add(Utils.createRigidVerticalStrut(2));
        pane.add(declarationScroller);
        pane.add(Utils.createRigidVerticalStrut(4));
        pane.add(createHeader(Language.getText("functions.documentation")));
        pane.add(Utils.createRigidVerticalStrut(2));
        pane.add(documentationScroller);
        pane.setBorder(Borders.empty4Pixels);
        return pane;
    }

    /**
     * Only a selected function is passed to select; with a module node or nothing selected, the
     * call does nothing and the window stays open.
     */
    public void selectFunction() {
        final TreePath path = functionTree.getSelectionPath();
        if ((path != null) && (path.getLastPathComponent() instanceof FunctionInfo)) {
            select(path.getLastPathComponent());
        }
    }

    /**
     * Builds a root, module, function path, so it assumes every function's module is a direct
     * child of the root and is the same object the model holds. Setting the selection fires
     * selectionChanged, which fills both panes.
     */
    public void setSelectedFunction(FunctionInfo function) {
        final TreePath path=new TreePath(new Object[] {
            functionTree.getModel().getRoot(),
            function.getModule(),
            function
        });
        functionTree.setSelectionPath(path);
    }

    public Dimension getPreferredSize() {
        return new Dimension(800, 600);
    }

    /**
     * Any selected node that is not a function is cast to ModuleInfo, so the tree must hold only
     * modules and functions below the root. Resetting the caret to 0 scrolls each pane back to its
     * top.
     */
    public void selectionChanged() {
        final TreePath path = functionTree.getSelectionPath();
        if (path != null) {
            if (path.getLastPathComponent() instanceof FunctionInfo) {
                currentFunction=(FunctionInfo)path.getLastPathComponent();
                currentModule=currentFunction.getModule();
                declaration.setText(currentFunction.getDeclarationAsHTML());
                declaration.setCaretPosition(0);
                refreshDocumentation();
            } else {
                currentModule=(ModuleInfo)path.getLastPathComponent();
                currentFunction=null;
                declaration.setText(currentModule.getDeclarationAsHTML());
                declaration.setCaretPosition(0);
                refreshDocumentation();
            }
            // Keeps a selection made programmatically, such as one from setSelectedFunction, in
            // view.
            functionTree.scrollPathToVisible(path);
        }
    }

    /**
     * Maps each module to either its downloaded page or the LOADING marker. No entry means the
     * page was never fetched or its last fetch failed.
     */
    private final HashMap<ModuleInfo, String> pageCache=new HashMap<>();
    /**
     * Checked with == rather than equals, so only this exact string object marks a download in
     * progress.
     */
    private static final String LOADING="LOADING";

    private ModuleInfo currentModule=null;
    private FunctionInfo currentFunction=null;

    /**
     * Builds the page address from the javadoc-base preference plus the class name with dots
     * turned into slashes. For example, class a.b.C with base B gives B followed by a/b/C.html.
     * The loading message is shown both for a new download and for one already running.
     */
    private void refreshDocumentation() {
        final String page=pageCache.get(currentModule);
        if ((page == null) || (page == LOADING)) {
            final String moduleClass=currentModule.getClassName().replace('.','/');
            final StringBuffer buffer=new StringBuffer(128);
            buffer.append(Preferences.getGlobalInstance().node("/javadoc").getString("javadoc-base"));
            buffer.append(moduleClass);
            buffer.append(".html");
            final String url=buffer.toString();
            documentation.setText("<center>"+Language.getText("functions.loading-javadoc")+": <strong>"+url+"</strong> ...</center>");
            if (page == null) {
                // Captures the module for which the download was started, so the result is stored
                // under that module even if the user has moved on by the time it arrives.
                final ModuleInfo loadedModule=currentModule;
                final BackgroundProcess process=new BackgroundProcess("Documentation downloader") {

                    public void performProcess() throws BackgroundProcess.CanceledException {
                        try {
                            final StringBuffer content=new StringBuffer(16384);
                            // Decodes the downloaded page as ISO-8859-2.
                            final BufferedReader in=new BufferedReader(new InputStreamReader(new URL(url).openConnection().getInputStream(),"ISO-8859-2"));
                            try {
                                final char buffer[]=new char[1024];
                                while (true) {
                                    int loaded=in.read(buffer,0,buffer.length);
                                    if (loaded == -1) break;
                                    if (loaded > 0) content.append(buffer,0,loaded);
                                } 
                            } finally {
                                in.close();
                            }
                            // Puts the page into the cache and reruns refreshDocumentation, which
                            // then draws whatever is current at that moment; if the user has
                            // switched to another module, that module's page or loading state is
                            // shown instead.
                            executeGUI_anyway(new Runnable() {
                                public void run() {
                                    pageCache.put(loadedModule,content.toString());
                                    refreshDocumentation();
                                }
                            });
                        } catch (IOException e) {
                            Messages.showErrorMessage(Language.getText("functions.cannot-load-javadoc"), e);
                            executeGUI_anyway(new Runnable() {
                                public void run() {
                                    // Removing the entry lets the next selection of this module
                                    // try the download again. The error text only replaces the
                                    // pane if the same module is still selected.
                                    pageCache.remove(loadedModule);
                                    if (loadedModule == currentModule) {
                                        documentation.setText("<center><strong>"+Language.getText("functions.cannot-load-javadoc")+"</strong></center>");
                                    }
                                }
                            });
                        }
                    }
                };
                // The marker is stored before the process starts, so a repeat selection during the
                // download shows the loading text without starting another download.
                pageCache.put(loadedModule,LOADING);
                process.start();
             }
        } else {
            // A page that downloaded but lacks the expected markers gets a parse error message
            // rather than raw HTML.
            if (!showDocumentation(page,currentFunction)) {
                documentation.setText("<center><strong>"+Language.getText("functions.cannot-parse-javadoc")+"</strong></center>");
            }
        }
    }

    /**
     * For a module (function null), returns the text from the first <P> after the class-data
     * marker up to the constructor summary marker. For a function, finds its named anchor and
     * returns the text from the next <PRE> up to the next <HR>. Returns false if any marker is
     * missing, leaving the pane unchanged.
     */
    private boolean showDocumentation(String page, FunctionInfo function) {
        if (function == null) {
            String marker="<!-- ======== START OF CLASS DATA ======== -->";
            int start=page.indexOf(marker);
            if (start == -1) return false;
            start+=marker.length();
            marker="<P>";
            start=page.indexOf(marker,start);
            if (start == -1) return false;
            start+=marker.length();
            marker="<!-- ======== CONSTRUCTOR SUMMARY ======== -->";
            final int end=page.indexOf(marker,start);
            if (end == -1) return false;
            documentation.setText("<html><body>"+page.substring(start,end)+"</body></html>");
            return true;
        }
        final StringBuffer buffer=new StringBuffer(128);
        buffer.append("<A NAME=\"");
        buffer.append(function.getName());
        buffer.append('(');
        boolean next=false;
        for (String argument : function.getParameterNames()) {
            if (next) buffer.append(", "); else next=true;
            // Parameter names starting with [L or [[ are written as java.lang.Object[]. For
            // example, f with parameters int and [Ljava.lang.String; looks for the anchor name
            // f(int, java.lang.Object[]).
            buffer.append(!argument.startsWith("[L") && !argument.startsWith("[[") ? argument : "java.lang.Object[]");
        }
        buffer.append(")\"><!-- --></A>");
        int start=page.indexOf(buffer.toString());
        if (start == -1) return false;
        // Searching resumes after the whole anchor, so the <PRE> found belongs to this function's
        // entry.
        start+=buffer.length();
        start=page.indexOf("<PRE>",start);
        if (start == -1) return false;
        final int end=page.indexOf("<HR>",start);
        if (end == -1) return false;
        documentation.setText("<html><body>"+page.substring(start,end)+"</body></html>");
        return true;
    }
}
