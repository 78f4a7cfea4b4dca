// Stand-in for the torn framework's ObjectTreeModel: a Swing tree model of objects under the shared ROOT node.
package torn.omea.gui.models.trees;

import javax.swing.tree.TreeModel;
import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectTreeModel extends TreeModel, ObjectTransferModel {

    Object ROOT = new Object() {
        public String toString() {
            return "ROOT";
        }
    };

    // null for the root and for objects not in the tree
    Object getParent(Object node);
}
