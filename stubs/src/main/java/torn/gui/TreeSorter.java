// Stand-in for the torn framework's TreeSorter: a tree model showing another one's nodes with children sorted by text.
package torn.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeSorter implements TreeModel {
    private final TreeModel model;
    private final Map<Object, List<Object>> sorted = new HashMap<>();
    private final EventListenerList listeners = new EventListenerList();

    public TreeSorter(TreeModel model) {
        this.model = model;
        // Any change of the inner model drops the sorted lists and reloads the tree.
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                reload();
            }

            public void treeNodesInserted(TreeModelEvent e) {
                reload();
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                reload();
            }

            public void treeStructureChanged(TreeModelEvent e) {
                reload();
            }
        });
    }

    private void reload() {
        sorted.clear();
        TreeModelEvent e = new TreeModelEvent(this, new Object[] { getRoot() });
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
            l.treeStructureChanged(e);
    }

    private List<Object> children(Object parent) {
        List<Object> list = sorted.get(parent);
        if (list == null) {
            Object[] items = new Object[model.getChildCount(parent)];
            for (int i = 0; i < items.length; i++)
                items[i] = model.getChild(parent, i);
            Arrays.sort(items, (a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
            list = Arrays.asList(items);
            sorted.put(parent, list);
        }
        return list;
    }

    public Object getRoot() {
        return model.getRoot();
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        return model.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        model.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return children(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }
}
