// Stand-in for the torn framework's OmeaModels: joined transfer states, waiting for a model to be ready, tree descendants.
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class OmeaModels {

    public static ObjectTransferModel compoundTransferModels(final ObjectTransferModel... models) {
        return new ObjectTransferModel() {
            public ObjectTransferState getObjectTransferState() {
                return ObjectTransferState.of(Arrays.asList(models));
            }

            public void addObjectTransferListener(ObjectTransferListener listener) {
                for (ObjectTransferModel m : models)
                    m.addObjectTransferListener(listener);
            }

            public void removeObjectTransferListener(ObjectTransferListener listener) {
                for (ObjectTransferModel m : models)
                    m.removeObjectTransferListener(listener);
            }
        };
    }

    public static ObjectTransferModel compoundTransferModels(ObjectTransferModel[] first, ObjectTransferModel[] second) {
        List<ObjectTransferModel> all = new ArrayList<ObjectTransferModel>(Arrays.asList(first));
        all.addAll(Arrays.asList(second));
        return compoundTransferModels(all.toArray(new ObjectTransferModel[0]));
    }

    // runs onReady now when the model is ready, else once it becomes ready; onFailure (may be null) once it fails
    public static void invokeWhenReady(final ObjectTransferModel model, final Runnable onReady, final Runnable onFailure) {
        ObjectTransferState state = model.getObjectTransferState();
        if (state == ObjectTransferState.READY) {
            onReady.run();
        } else if (state == ObjectTransferState.FAILED) {
            if (onFailure != null)
                onFailure.run();
        } else {
            model.addObjectTransferListener(new ObjectTransferListener() {
                public void transferStateChanged() {
                    if (model.getObjectTransferState() != ObjectTransferState.WAITING) {
                        model.removeObjectTransferListener(this);
                        invokeWhenReady(model, onReady, onFailure);
                    }
                }

                public void transferError(OmeaException error) {
                }
            });
        }
    }

    // the node and all nodes below it
    public static Collection getAllDescendants(ObjectTreeModel tree, Object node) {
        List<Object> nodes = new ArrayList<Object>();
        nodes.add(node);
        for (int i = 0; i < nodes.size(); i++)
            for (int c = 0, n = tree.getChildCount(nodes.get(i)); c < n; c++)
                nodes.add(tree.getChild(nodes.get(i), c));
        return nodes;
    }
}
