// Stand-in for the torn framework's ObjectTransferModel: a model whose data may still be loading or may have failed to load.
package torn.omea.gui.models;

public interface ObjectTransferModel {

    // models that compute everything at once are always ready
    default ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
    }

    default void addObjectTransferListener(ObjectTransferListener listener) {
    }

    default void removeObjectTransferListener(ObjectTransferListener listener) {
    }
}
