// Stand-in for the torn framework's IsNullFeature: whether a function's result is null.
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class IsNullFeature implements ObjectFunctionModel<Object, Boolean> {

    private final ObjectFunctionModel function;

    public IsNullFeature(ObjectFunctionModel function) {
        this.function = function;
    }

    public ObjectSpace getParameterSpace() {
        return function.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(Object object) throws ResultUnavailableException {
        return function.getResult(object) == null;
    }

    public void addObjectChangesListener(ObjectChangesListener listener) {
        function.addObjectChangesListener(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener listener) {
        function.removeObjectChangesListener(listener);
    }
}
