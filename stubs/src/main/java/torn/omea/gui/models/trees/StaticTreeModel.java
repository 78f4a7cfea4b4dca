// Stand-in for the torn framework's StaticTreeModel: a tree built node by node, children kept sorted by a comparator.
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class StaticTreeModel implements ObjectTreeModel {

    protected final Comparator sorter;
    private final Map<Object, List<Object>> children = new HashMap<Object, List<Object>>();
    private final Map<Object, Object> parents = new HashMap<Object, Object>();
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

    public StaticTreeModel(Comparator sorter) {
        this.sorter = sorter;
    }

    protected int compare(Object a, Object b) {
        return sorter.compare(a, b);
    }

    protected List<Object> children(Object parent) {
        List<Object> list = children.get(parent);
        return list != null ? list : Collections.emptyList();
    }

    public Object getRoot() {
        return ROOT;
    }

    public Object getParent(Object node) {
        return parents.get(node);
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        return node != ROOT && children(node).isEmpty();
    }

    public int getIndexOfChild(Object parent, Object child) {
        return children(parent).indexOf(child);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    public void addChild(Object parent, Object child) {
        List<Object> list = children.computeIfAbsent(parent, p -> new ArrayList<Object>());
        int low = 0, high = list.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (compare(list.get(middle), child) <= 0)
                low = middle + 1;
            else
                high = middle;
        }
        list.add(low, child);
        parents.put(child, parent);
        fire(0, parent, new int[]{low}, new Object[]{child});
    }

    // takes the node out of its parent; its own children stay with it
    protected void detach(Object node) {
        Object parent = parents.remove(node);
        if (parent == null)
            return;
        List<Object> list = children.get(parent);
        int i = list.indexOf(node);
        list.remove(i);
        fire(1, parent, new int[]{i}, new Object[]{node});
    }

    private void forget(Object node) {
        List<Object> list = children.remove(node);
        if (list != null)
            for (Object child : list) {
                parents.remove(child);
                forget(child);
            }
    }

    public void remove(Object node) {
        detach(node);
        forget(node);
    }

    public void removeChildren(Object parent) {
        List<Object> list = new ArrayList<Object>(children(parent));
        if (list.isEmpty())
            return;
        forget(parent);
        int[] indices = new int[list.size()];
        for (int i = 0; i < indices.length; i++)
            indices[i] = i;
        fire(1, parent, indices, list.toArray());
    }

    // puts the node where its order now says and tells that it changed
    public void refreshObject(Object node) {
        Object parent = parents.get(node);
        if (parent == null)
            return;
        List<Object> list = children.get(parent);
        int i = list.indexOf(node);
        boolean inPlace = (i == 0 || compare(list.get(i - 1), node) <= 0) && (i == list.size() - 1 || compare(node, list.get(i + 1)) <= 0);
        if (inPlace) {
            fire(2, parent, new int[]{i}, new Object[]{node});
        } else {
            detach(node);
            addChild(parent, node);
        }
    }

    private TreePath path(Object node) {
        LinkedList<Object> nodes = new LinkedList<Object>();
        for (; node != null; node = parents.get(node))
            nodes.addFirst(node);
        return new TreePath(nodes.toArray());
    }

    // kind: 0 inserted, 1 removed, 2 changed
    private void fire(int kind, Object parent, int[] indices, Object[] nodes) {
        TreeModelEvent e = new TreeModelEvent(this, path(parent), indices, nodes);
        for (TreeModelListener l : listeners)
            if (kind == 0)
                l.treeNodesInserted(e);
            else if (kind == 1)
                l.treeNodesRemoved(e);
            else
                l.treeNodesChanged(e);
    }
}
