// Stand-in for the torn framework's RedirectedSetModel: shows the content of whichever set it is currently given.
package torn.omea.gui.models.sets;

import java.util.Collections;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferState;

public class RedirectedSetModel<T> extends AbstractSetModel<T> {

    private ObjectSetModel<T> model;

    public RedirectedSetModel(ObjectSpace space) {
        super(space);
    }

    public void setModel(ObjectSetModel<T> model) {
        if (this.model != null)
            unfollow(this.model);
        this.model = model;
        follow(model);
        setTransferState(ObjectTransferState.of(sources));
        rebuild();
    }

    protected void rebuild() {
        replace(model == null ? Collections.<T>emptySet() : model.getObjects());
    }
}
