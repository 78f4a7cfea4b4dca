// Stand-in for the torn framework's CompoundPresentation: each object is shown by the first member presentation whose space holds it.
package torn.omea.gui.models.presentation;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class CompoundPresentation implements ObjectPresentation<Object> {

    private final ObjectPresentation[] members;

    public CompoundPresentation(ObjectPresentation... members) {
        this.members = members;
    }

    private ObjectPresentation member(Object object) {
        for (ObjectPresentation p : members)
            if (p.getSpace().contains(object))
                return p;
        return null;
    }

    public ObjectSpace getSpace() {
        return object -> member(object) != null;
    }

    // the slot of the object's member, looked up anew each time (members may change their functions)
    public ObjectFunctionModel<Object, ?> extractSlot(final String slot) {
        return new ObjectFunctionModel<Object, Object>() {
            public ObjectSpace getParameterSpace() {
                return getSpace();
            }

            public ObjectSpace getResultSpace() {
                return Spaces.anything;
            }

            public Object getResult(Object object) throws ResultUnavailableException {
                ObjectPresentation p = member(object);
                ObjectFunctionModel f = p == null ? null : p.extractSlot(slot);
                return f == null ? null : f.getResult(object);
            }

            public void addObjectChangesListener(ObjectChangesListener<Object> listener) {
                CompoundPresentation.this.addObjectChangesListener(listener);
            }

            public void removeObjectChangesListener(ObjectChangesListener<Object> listener) {
                CompoundPresentation.this.removeObjectChangesListener(listener);
            }
        };
    }

    public boolean containsSlot(String slot) {
        for (ObjectPresentation p : members)
            if (p.containsSlot(slot))
                return true;
        return false;
    }

    public void addObjectChangesListener(ObjectChangesListener<Object> listener) {
        for (ObjectPresentation p : members)
            p.addObjectChangesListener(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener<Object> listener) {
        for (ObjectPresentation p : members)
            p.removeObjectChangesListener(listener);
    }
}
