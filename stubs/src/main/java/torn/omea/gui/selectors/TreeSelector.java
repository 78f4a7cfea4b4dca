// Stand-in for the torn framework's TreeSelector: a selector over a JTree showing an object tree model.
package torn.omea.gui.selectors;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class TreeSelector extends AbstractSelector {

    private final JTree tree;
    private final ObjectTreeModel model;

    // the tree shows the model; the set is not needed here
    public TreeSelector(JTree tree, Component pane, ObjectTreeModel model, ObjectSetModel set) {
        super(tree, pane);
        this.tree = tree;
        this.model = model;
        tree.addTreeSelectionListener(e -> selectionChanged());
    }

    public ObjectTreeModel getMapper() {
        return model;
    }

    private static Object item(TreePath path) {
        return path == null || path.getLastPathComponent() == ObjectTreeModel.ROOT ? null : path.getLastPathComponent();
    }

    public Object getSelectedItem() {
        return item(tree.getSelectionPath());
    }

    public Collection getSelectedItems() {
        List<Object> items = new ArrayList<Object>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null)
            for (TreePath path : paths)
                if (item(path) != null)
                    items.add(item(path));
        return items;
    }

    // an item not in the tree clears the selection
    public void setSelectedItem(Object item) {
        LinkedList<Object> nodes = new LinkedList<Object>();
        for (Object node = item; node != null && node != ObjectTreeModel.ROOT; node = model.getParent(node))
            nodes.addFirst(node);
        if (nodes.isEmpty() || model.getParent(nodes.getFirst()) != ObjectTreeModel.ROOT) {
            tree.clearSelection();
            return;
        }
        nodes.addFirst(ObjectTreeModel.ROOT);
        TreePath path = new TreePath(nodes.toArray());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        tree.getSelectionModel().setSelectionMode(enabled ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
                : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    protected Object itemAt(Point point) {
        return item(tree.getPathForLocation(point.x, point.y));
    }

    protected void selectFirst() {
        if (model.getChildCount(ObjectTreeModel.ROOT) > 0)
            tree.setSelectionPath(new TreePath(new Object[]{ObjectTreeModel.ROOT, model.getChild(ObjectTreeModel.ROOT, 0)}));
    }
}
