/*
 * Builds a preferences view. Callers fill a Model tree of editor pages through addChild, and
 * createPane shows that tree in a JTree, with the selected page to the right in a split pane. An
 * editor builds its page on its first selection and keeps it, so later selections show the same
 * component. checkBox ties a check box to a boolean key of the global configuration from Home, so
 * the box starts from the stored value and stores each change.
 */
package palio.application.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import palio.application.Home;

import torn.omea.gui.models.trees.ObjectTreeModel;

// The preferences kept in the global configuration: a tree of editors, the selected one shown beside it.
public class CommonPreferences {

    // One page of preferences.
    public static abstract class AbstractConfigurationEditor {
        /**
         * Filled by the selection listener in createPane; it stays null until the editor is first
         * selected, and is then reused.
         */
        private Component pane;

        public abstract String getName();

        protected abstract Component createPane();

        public String toString() {
            return getName();
        }
    }

    // The tree of editors; ObjectTreeModel.ROOT is its root.
    public static class Model extends DefaultTreeModel {
        /**
         * Finds the tree node of a user object so addChild can locate the parent's node. Keys are
         * compared with equals and hashCode, so adding an equal child again replaces its earlier
         * mapping.
         */
        private final Map<Object, DefaultMutableTreeNode> nodes = new HashMap<Object, DefaultMutableTreeNode>();

        Model() {
            super(new DefaultMutableTreeNode());
            nodes.put(ObjectTreeModel.ROOT, (DefaultMutableTreeNode) getRoot());
        }

        /**
         * The parent must be ObjectTreeModel.ROOT or a child added earlier; otherwise nodes.get
         * returns null and the insert fails. The child is appended after the existing children,
         * and insertNodeInto sends the model event that updates a shown tree.
         */
        public void addChild(Object parent, Object child) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
            nodes.put(child, node);
            DefaultMutableTreeNode parentNode = nodes.get(parent);
            insertNodeInto(node, parentNode, parentNode.getChildCount());
        }
    }

    private final Model model = new Model();

    public Model getModel() {
        return model;
    }

    public Component createPane() {
        final JTree tree = new JTree(model);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        final JPanel page = new JPanel(new BorderLayout());
        // Each selection first empties the page. An editor is shown at NORTH, so it keeps its
        // preferred height. Any other node, or a cleared selection, leaves the page blank.
        tree.addTreeSelectionListener(e -> {
            page.removeAll();
            Object item = e.getNewLeadSelectionPath() == null ? null
                    : ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
            if (item instanceof AbstractConfigurationEditor) {
                AbstractConfigurationEditor editor = (AbstractConfigurationEditor) item;
                if (editor.pane == null)
                    editor.pane = editor.createPane();
                page.add(editor.pane, BorderLayout.NORTH);
            }
            // Removing and adding children of a visible panel does not lay it out again, so both
            // calls are needed for the new page to appear.
            page.revalidate();
            page.repaint();
        });
        // The listener is already installed, so selecting the first row shows its page at once. An
        // empty tree has no rows and stays unselected.
        if (tree.getRowCount() > 0)
            tree.setSelectionRow(0);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(page));
        split.setDividerLocation(200);
        return split;
    }

    // A check box showing and changing a boolean setting of the global configuration.
    public static Component checkBox(String key, String label, boolean defaultValue) {
        JCheckBox box = new JCheckBox(label);
        Home.getGlobalConfiguration().connect(box, key, defaultValue);
        return box;
    }
}
