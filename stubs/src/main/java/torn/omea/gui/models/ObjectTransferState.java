// Stand-in for the torn framework's ObjectTransferState: whether a model's data are loaded, loading or failed.
package torn.omea.gui.models;

public enum ObjectTransferState {
    READY, WAITING, FAILED;

    // of several models together: failed when one failed, else waiting while one waits
    public static ObjectTransferState of(Iterable<? extends ObjectTransferModel> models) {
        ObjectTransferState state = READY;
        for (ObjectTransferModel m : models) {
            ObjectTransferState s = m.getObjectTransferState();
            if (s == FAILED)
                return FAILED;
            if (s == WAITING)
                state = WAITING;
        }
        return state;
    }
}
