// Stand-in for the torn framework's AffinityFeature: whether the object belongs to a set, told anew as the set changes.
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class AffinityFeature extends DynamicFunction<Object, Boolean> implements ObjectSetListener<Object> {

    private final ObjectSetModel set;

    public AffinityFeature(ObjectSetModel set) {
        this.set = set;
        set.addObjectSetListener(this);
    }

    public ObjectSpace getParameterSpace() {
        return Spaces.anything;
    }

    public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(Object object) {
        return set.contains(object);
    }

    public void contentChanged() {
        allObjectsChanged();
    }

    public void objectInserted(Object object) {
        objectChanged(object);
    }

    public void objectRemoved(Object object) {
        objectChanged(object);
    }
}
