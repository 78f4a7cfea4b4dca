// Stand-in for the torn framework's StaticFunction: a function whose results never change (no change notices).
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public abstract class StaticFunction<P, R> implements ObjectFunctionModel<P, R> {

    private final ObjectSpace parameterSpace, resultSpace;

    public StaticFunction(ObjectSpace parameterSpace, ObjectSpace resultSpace) {
        this.parameterSpace = parameterSpace;
        this.resultSpace = resultSpace;
    }

    public ObjectSpace getParameterSpace() {
        return parameterSpace;
    }

    public ObjectSpace getResultSpace() {
        return resultSpace;
    }

    public abstract R getResult(P object) throws ResultUnavailableException;

    public void addObjectChangesListener(ObjectChangesListener<P> listener) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<P> listener) {
    }
}
