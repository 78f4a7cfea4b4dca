/*
 * A JTree that can wrap an ObjectTreeModel in ChangesTreeModel. That wrapper forwards every tree
 * query and listener registration to the model, and it also listens to the given
 * ObjectChangesModels. When they report changed objects, it sends treeNodesChanged events to the
 * tree's listeners, so the JTree measures and repaints those nodes. Structural events still come
 * straight from the wrapped model, since each listener is registered on both.
 */
package palio.application.gui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

// The program's tree. Over an object tree model, the nodes are measured and drawn again when the given
// presentations or content models tell of changes to their objects.
public class CommonTree extends JTree {

    public CommonTree(TreeModel model) {
        super(model);
    }

    public CommonTree(ObjectTreeModel model, ObjectChangesModel... changes) {
        super(new ChangesTreeModel(model));
        ChangesTreeModel treeModel = (ChangesTreeModel) getModel();
        // The wrapper needs the tree to ask which nodes are expanded. It is set before the change
        // listeners are registered, so it is in place before any change is reported.
        treeModel.tree = this;
        for (ObjectChangesModel c : changes)
            c.addObjectChangesListener(treeModel);
    }

    // forwards to the object tree model and reports changes of objects as changed nodes
    private static class ChangesTreeModel implements TreeModel, ObjectChangesListener {
        private final ObjectTreeModel model;
        /**
         * Holds the same listeners the wrapped model gets. The model's own events reach them
         * directly, and this list carries the change events made here.
         */
        private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
        private JTree tree;

        ChangesTreeModel(ObjectTreeModel model) {
            this.model = model;
        }

        public Object getRoot() {
            return model.getRoot();
        }

        public Object getChild(Object parent, int index) {
            return model.getChild(parent, index);
        }

        public int getChildCount(Object parent) {
            return model.getChildCount(parent);
        }

        public boolean isLeaf(Object node) {
            return model.isLeaf(node);
        }

        public int getIndexOfChild(Object parent, Object child) {
            return model.getIndexOfChild(parent, child);
        }

        public void valueForPathChanged(TreePath path, Object value) {
            model.valueForPathChanged(path, value);
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
            model.addTreeModelListener(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
            model.removeTreeModelListener(l);
        }

        public void objectChanged(Object object) {
            // An object without a parent, such as the root or an object outside the tree, produces
            // no event.
            Object parent = model.getParent(object);
            if (parent == null)
                return;
            LinkedList<Object> path = new LinkedList<Object>();
            // The path is built from the parent upwards, with each ancestor put first. For root,
            // A, B and an object C under B, the path is [root, A, B].
            for (Object node = parent; node != null; node = model.getParent(node))
                path.addFirst(node);
            // If the ancestor chain does not end at the model's root, the object is not in the
            // shown tree and no event is sent.
            if (path.getFirst() != model.getRoot())
                return;
            TreeModelEvent e = new TreeModelEvent(this, path.toArray(),
                    new int[] {model.getIndexOfChild(parent, object)}, new Object[] {object});
            for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
                l.treeNodesChanged(e);
        }

        public void allObjectsChanged() {
            // Starts at the root and descends only into expanded nodes. Collapsed subtrees get no
            // events, since their rows are not shown.
            changed(new TreePath(model.getRoot()));
        }

        // the children of the path's node, and below the expanded ones
        private void changed(TreePath path) {
            Object node = path.getLastPathComponent();
            int n = model.getChildCount(node);
            if (n == 0)
                return;
            int[] indices = new int[n];
            Object[] children = new Object[n];
            for (int i = 0; i < n; i++) {
                indices[i] = i;
                children[i] = model.getChild(node, i);
            }
            TreeModelEvent e = new TreeModelEvent(this, path, indices, children);
            for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
                l.treeNodesChanged(e);
            // Recurses into each expanded child, so every visible row below the starting node is
            // reported as changed.
            for (Object child : children)
                if (tree.isExpanded(path.pathByAddingChild(child)))
                    changed(path.pathByAddingChild(child));
        }
    }
}
