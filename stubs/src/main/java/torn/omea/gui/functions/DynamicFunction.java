// Stand-in for the torn framework's DynamicFunction: a function whose subclass tells, through objectChanged / allObjectsChanged, when results change.
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public abstract class DynamicFunction<P, R> extends ObjectChangesSupport<P> implements ObjectFunctionModel<P, R> {

    public DynamicFunction() {
        super(Spaces.anything);
    }

    public abstract ObjectSpace getParameterSpace();

    public abstract ObjectSpace getResultSpace();

    public abstract R getResult(P object) throws ResultUnavailableException;

    // the functions used here compute their results at once, so there is no transfer to wait for
    public void useAnotherTransfers(ObjectFunctionModel function) {
    }
}
