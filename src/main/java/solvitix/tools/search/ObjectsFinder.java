/*
 * Searches objects by text content and shows the hits in a tree or a flat view, forwarding a
 * double-clicked object to an optional selection delegate. search() first matches locally modified
 * items against their in-memory content with checkContent and can narrow them to a chosen type
 * subtree. It then runs an asynchronous LIKE query on the server for the rest, adding those
 * results to foundObjects. foundObjects is the single result set: the status bar counts it, and
 * visibleElements points the tree either at it alone or at it plus the folders derived from it
 * through parentElement.
 */
package solvitix.tools.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;
import solvitix.util.Shared;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonTree;
import palio.application.gui.CommonUIManager;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.delegate.Getter;
import torn.delegate.SelectionDelegate;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.EventDispatcherQueryMonitor;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.CompoundSetModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.RecursiveAccessedSetModel;
import torn.omea.gui.models.sets.RedirectedSetModel;
import torn.omea.gui.models.sets.StaticOmeaSetModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;
import torn.util.Property;
import torn.util.ResourceManager;

public class ObjectsFinder extends CommonFrame {

    public ObjectsFinder(final PalioEnvironment env, ModificationInfo modificationInfo) {
        super(Language.getText("objects.find-frame.title"));

        this.modificationInfo = modificationInfo;
        this.env = env;

        foundObjects = new StaticOmeaSetModel(env.context(), "objects");
        // The tree draws from this redirecting set rather than from foundObjects directly, so the
        // tree toggle can swap its source without rebuilding the tree; its space spans both the
        // types and the objects pools because tree mode mixes types with objects.
        visibleElements = new RedirectedSetModel(
                Spaces.union(new ObjectSpace[] {
                Spaces.omeaPool(PalioMetaData.types()), Spaces.omeaPool(PalioMetaData.objects())
        }));

        // An object's parent in the tree is its "type" reference and a type's parent is its
        // "parent" reference, so objects hang under their chain of types.
        ObjectFunctionModel<OmeaObjectId,OmeaObjectId> parentElement =
                Functions.compound(env.objects.reference("type"), env.types.reference("parent")
        );
        // Objects are labelled by their "code" attribute, types by their "name" attribute.
        ObjectFunctionModel<OmeaObjectId,?> nameElement =
                Functions.compound(env.objects.attribute("code"), env.types.attribute("name"));

        SetBasedTreeModel tree = new SetBasedTreeModel(visibleElements,
                parentElement, nameElement, Comparators.default_ascending);

        ObjectContentModel[] content = env.createContentForTree(new String[] {"objects", "types"});
        CommonTree jTree = new CommonTree(tree, content);
        jTree.setShowsRootHandles(true);
        jTree.setRootVisible(false);
        jTree.setCellRenderer(SwingModels.createTreeRenderer(content));
        // Transfer errors from both the content models and the tree go through one model, so
        // showTransferErrors can report them on the selector's pane.
        final ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(content,
                new ObjectTransferModel[] {
                tree
        });
        selector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), allTransfers),
                tree, foundObjects);
        Messages.showTransferErrors(selector.getPane(), allTransfers);

        selector.setPopupHandler(new SelectorPopupHandler() {
            public void performDoubleClick(Object object) {
                if (object instanceof OmeaObjectId)
                    select(object);
            }
        });

        // Starts in flat mode, showing only the found objects; the toggle action below switches
        // the source afterwards.
        visibleElements.setModel(foundObjects);

        treeView = CommonUIManager.createToggleToolBarButton(new ExtendedAction(
                new Property("ShortDescription", Language.getText("objects.find-frame.tree")),
                new Property("SmallIcon", ResourceManager.getIcon("cool/tree.gif"))
        ) {
            public void actionPerformed(ActionEvent e) {
                // treeView is read only when the action fires, after the constructor has assigned
                // it. Each switch into tree mode builds fresh folder and compound models from the
                // current foundObjects.
                if (treeView.isSelected()) {
                    RecursiveAccessedSetModel<OmeaObjectId> folders =
                            new RecursiveAccessedSetModel(foundObjects, parentElement);
                    CompoundSetModel<OmeaObjectId> objectsAndFolders =
                            new CompoundSetModel<OmeaObjectId>(false, new ObjectSetModel[] {foundObjects, folders});
                    visibleElements.setModel(objectsAndFolders);
                } else {
                    visibleElements.setModel(foundObjects);
                }
            }
        });

        setupFrame();
        setSize(500, 500);
        invalidate();
        GUIUtils.centerOnScreen(this);
    }

    private void setupFrame() {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(createSearchPane(), BorderLayout.NORTH);
        pane.add(Swing.borderVertical(4, Swing.toolBar(false, new Object[] {treeView}), selector.getPane(), null),
                BorderLayout.CENTER);
        pane.add(createStatusPane(), BorderLayout.SOUTH);
        pane.setBorder(Borders.empty4Pixels);
        setContentPane(pane);
    }

    private final PalioEnvironment env;
    private final JToggleButton treeView;
    private final TreeSelector selector;
    private final StaticOmeaSetModel foundObjects;
    private final RedirectedSetModel<OmeaObjectId> visibleElements;
    private final ModificationInfo modificationInfo;

    private JTextField searchInput = new JTextField();
    private JCheckBox caseSensitive = new JCheckBox(Language.getText("objects.find-frame.case-sensitive"));
    private JCheckBox sqlSearch = new JCheckBox(Language.getText("objects.find-frame.sql-wildcards"));
    private JCheckBox pathSearch = new JCheckBox(Language.getText("objects.find-frame.search-in-path"));
    private JComboBox pathSelected;

    private Component createSearchPane() {
        // Enter anywhere in the window, like the search button, calls search() through a listener
        // that names the method as a string, so the two must stay in step.
        searchInput.registerKeyboardAction(new GenericActionListener(this, "search"),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel searchPane = GUIUtils.createHorizontalPanel();
        searchPane.add(new JLabel(ResourceManager.getIcon("small/search-in-database.gif")));
        searchPane.add(Utils.createRigidHorizontalStrut(2));
        searchPane.add(searchInput);
        searchPane.add(Utils.createRigidHorizontalStrut(2));
        JButton searchButton = new JButton(Language.getText("objects.find-frame.search"));
        searchPane.add(searchButton);
        searchButton.addActionListener(new GenericActionListener(this, "search"));

        // Lets the shared choice button read the current type from pathSelected and write a chosen
        // type back into it.
        class Handler implements SelectionDelegate, Getter {
            public void objectSelected(Object object) {
                pathSelected.setSelectedItem(object);
            }
            public Object get() {
                return pathSelected.getSelectedItem();
            }
        }
        Handler handler = new Handler();
        // Its selected item is cast to OmeaObjectId and used as the root of the path search.
        pathSelected = env.types.createComboBox();
        JPanel pathPanel = Swing.borderHorizontal(2, pathSearch, pathSelected,
                Shared.createChoiceButton(env, "types", handler, handler)
        );

        JPanel verticalPane = GUIUtils.createVerticalPanel();
        verticalPane.add(searchPane);
        verticalPane.add(Utils.createRigidVerticalStrut(2));
        verticalPane.add(GUIUtils.align(pathPanel, SwingConstants.WEST));
        verticalPane.add(Utils.createRigidVerticalStrut(2));
        verticalPane.add(GUIUtils.align(caseSensitive, SwingConstants.WEST));
        verticalPane.add(Utils.createRigidVerticalStrut(2));
        verticalPane.add(GUIUtils.align(sqlSearch, SwingConstants.WEST));
        return verticalPane;
    }

    private JLabel statusBar = new JLabel();

    private static String formatObjectsFound(int number) {
        return Language.getText("objects.find-frame.objects-found", Integer.toString(number));
    }

    private Component createStatusPane() {
        statusBar.setBorder(new CompoundBorder(new EtchedBorder(), Borders.empty2Pixels));
        statusBar.setText(formatObjectsFound(0));
        // Every insert, removal or bulk change of foundObjects recomputes the count from
        // getObjectCount, so the label follows both local matches and asynchronous query results.
        foundObjects.addObjectSetListener(new ObjectSetListener<OmeaObjectId>() {
            public void contentChanged() {
                update();
            }
            public void objectInserted(OmeaObjectId object) {
                update();
            }
            public void objectRemoved(OmeaObjectId object) {
                update();
            }

            public void update() {
                statusBar.setText("" + formatObjectsFound(foundObjects.getObjectCount()));
            }
        });
        return statusBar;
    }

    private SelectionDelegate selectionDelegate;

    private void select(Object obj) {
        if (selectionDelegate != null)
            selectionDelegate.objectSelected(obj);
    }

    public void setSelectionDelegate(SelectionDelegate selectionDelegate) {
        this.selectionDelegate = selectionDelegate;
    }

    /**
     * Applies to locally modified items the test the server applies to the rest. With wildcards,
     * a_c% becomes .* + quoted a + . + quoted c + .* + .*, which matches xabcz; 50\% yields a
     * literal percent sign, and a trailing lone backslash is taken literally because no character
     * follows it. DOTALL lets % and _ span line breaks. Without wildcards it is a plain substring
     * test, made case-insensitive by upper-casing both strings.
     */
    private static boolean checkContent(String content, String filterString, boolean caseSensitive, boolean useWildcards) {
        if (useWildcards) {
            // as the server's LIKE: % any text, _ any character, \ escapes the next character
            StringBuilder regex = new StringBuilder(".*");
            for (int i = 0; i < filterString.length(); i++) {
                char c = filterString.charAt(i);
                if (c == '\\' && i + 1 < filterString.length())
                    regex.append(Pattern.quote(String.valueOf(filterString.charAt(++i))));
                else
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            return Pattern.compile(regex.append(".*").toString(), flags).matcher(content).matches();
        } else if (caseSensitive) {
            return content.indexOf(filterString) != -1;
        } else {
            return content.toUpperCase().indexOf(filterString.toUpperCase()) != -1;
        }
    }

    /**
     * Backslash-escapes the LIKE metacharacters so a search without wildcards is literal on the
     * server: 50%_a\b becomes 50\%\_a\\b. Each character is examined once, so added escapes are
     * never escaped again.
     */
    private static String escapeWildcards(String text) {
        StringBuffer buf = new StringBuffer(text.length() + 10);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                buf.append("\\\\");
            } else if (c == '%') {
                buf.append("\\%");
            } else if (c == '_') {
                buf.append("\\_");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    public void search() {
        final String filterString = searchInput.getText();
        final boolean caseSensitive = this.caseSensitive.isSelected();
        final boolean useWildcards = sqlSearch.isSelected();
        // An empty filter is rejected before foundObjects is touched, so the previous results stay
        // shown.
        if (filterString.length() == 0) {
            Messages.showInfoMessage(this, Language.getText("objects.find-frame.input-anything"));
            searchInput.requestFocus();
            return;
        }
        // Opens a new transfer and clears old results before any local or server matches are
        // added.
        foundObjects.transferStarted();
        foundObjects.setEmptyContent();
        // Locally modified items are judged on their in-memory content; performObject below skips
        // them, so the server's copy of these items is never added.
        final Collection modifiedItems = modificationInfo.getModifiedItems();
        for (Iterator i = modifiedItems.iterator(); i.hasNext();) {
            OmeaObjectId modifiedObjectKey = (OmeaObjectId) i.next();
            String content = (String) modificationInfo.getItemContent(modifiedObjectKey);
            if (checkContent(content, filterString, caseSensitive, useWildcards))
                foundObjects.addObject(modifiedObjectKey);
        }
        Query pathQuery = null;
        // With the path box ticked but no type chosen, no path restriction is applied.
        if (pathSearch.isSelected()) {
            OmeaObjectId root = (OmeaObjectId) pathSelected.getSelectedItem();
            if (root != null) {
                try {
                    // Breadth-first walk of the type hierarchy: typesToCheck holds the current
                    // level and typesToQuery collects every type seen. For root R with children A
                    // and B, and C under A, the levels are [R], [A,B], [C]; the loop ends when a
                    // level has no children, leaving typesToQuery = [R,A,B,C].
                    LinkedList<OmeaObjectId> typesToCheck = new LinkedList<OmeaObjectId>();
                    LinkedList<OmeaObjectId> typesToQuery = new LinkedList<OmeaObjectId>();
                    typesToCheck.add(root);
                    typesToQuery.add(root);
                    while (!typesToCheck.isEmpty()) {
                        QueryResult result = env.context().select(Queries.refAccessOneOf(PalioMetaData.types(), "parent", typesToCheck));
                        if (!result.hasNext())
                            break;
                        // The first result starts the next level, replacing the level just
                        // queried; the remaining results are appended below.
                        OmeaObjectId subtype = result.next().getId();
                        typesToCheck.clear();
                        typesToCheck.add(subtype);
                        typesToQuery.add(subtype);
                        while (result.hasNext()) {
                            subtype = result.next().getId();
                            typesToCheck.add(subtype);
                            typesToQuery.add(subtype);
                        }
                    }
                    pathQuery = Queries.refAccessOneOf(PalioMetaData.objects(),
                            "type", typesToQuery
                    );
                    // Local matches were added before the path was known, so those whose type lies
                    // outside the subtree are removed again.
                    for (Object modifiedObjectKey : modifiedItems)
                        if (!pathQuery.accepts(env.context(), (OmeaObjectId) modifiedObjectKey))
                            foundObjects.removeObject((OmeaObjectId) modifiedObjectKey);
                } catch (final OmeaException e) {
                    // A failure during the hierarchy walk ends the search with the transfer marked
                    // as failed, and the server text query is not started.
                    foundObjects.transferFailed();
                    foundObjects.transferError(e);
                    return;
                }
            }
        }
        // Server-side test on the "content" attribute of each object's "tag" reference. The filter
        // is wrapped in % on both sides to make it a substring search, as checkContent does;
        // without wildcards it is escaped first, so % and _ in the input stay literal.
        Query likeQuery = Queries.isLike(OmeaFunctions.attribute("content",
                OmeaFunctions.reference(env.objects.pool(), "tag")), '%' +
                (useWildcards ? filterString : escapeWildcards(filterString)) + '%', caseSensitive
        );
        // Runs asynchronously, so search() returns before results arrive; when a path was
        // resolved, an object must satisfy both conditions.
        env.context().selectLater(pathQuery != null ? Queries.and(pathQuery, likeQuery) : likeQuery, new EventDispatcherQueryMonitor(new QueryMonitor() {
            public void performObject(OmeaObject object) {
                if (!modifiedItems.contains(object.getId())) 
                    foundObjects.addObject(object.getId());
            }

            public void queryError(final OmeaException error) {
                foundObjects.transferFailed();
                foundObjects.transferError(error);
            }

            // Completion is signalled only here, so the transfer stays open until the server query
            // ends, even when local matches already exist.
            public void queryCompleted() {
                foundObjects.transferCompleted();
            }
            }));
    }

    /**
     * Empties the results without changing the transfer state or the inputs.
     */
    protected void clear() {
        foundObjects.setEmptyContent();
    }

    public void setVisible(boolean visible) {
        // Case sensitivity is reset to off each time the frame is shown, while the other inputs
        // keep their values.
        if (visible)
            caseSensitive.setSelected(false);
        super.setVisible(visible);
    }
}
