// Stand-in for the torn framework's CompoundSetModel: the union of the member sets that are visible; members may be added later.
package torn.omea.gui.models.sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferState;

public class CompoundSetModel<T> extends AbstractSetModel<T> {

    // every member, visible (in sources) or not
    private final List<ObjectSetModel<T>> members = new ArrayList<ObjectSetModel<T>>();

    // the flag's meaning is not known; it is accepted as given and not used
    public CompoundSetModel(boolean flag, ObjectSetModel<T>... models) {
        super(null);
        for (ObjectSetModel<T> m : models) {
            members.add(m);
            follow(m);
        }
        rebuild();
    }

    public ObjectSpace getSpace() {
        return object -> {
            for (ObjectSetModel<T> m : members)
                if (m.getSpace().contains(object))
                    return true;
            return false;
        };
    }

    public void setModelVisible(ObjectSetModel model, boolean visible) {
        if (!members.contains(model)) {
            members.add(model);
            follow(model);
        } else if (visible && !sources.contains(model)) {
            sources.add(model);
        }
        if (!visible)
            sources.remove(model);
        setTransferState(ObjectTransferState.of(sources));
        rebuild();
    }

    // hidden members still report changes here; only the visible ones count
    protected void rebuild() {
        Set<T> union = new LinkedHashSet<T>();
        for (ObjectSetModel m : sources)
            union.addAll(m.getObjects());
        replace(union);
    }
}
