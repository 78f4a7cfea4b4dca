// Stand-in for the torn framework's ChoiceFunction: one function's result where a condition is true, another's elsewhere.
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class ChoiceFunction<P, R> implements ObjectFunctionModel<P, R> {

    private final ObjectFunctionModel condition, ifTrue, ifFalse;

    public ChoiceFunction(ObjectFunctionModel condition, ObjectFunctionModel ifTrue, ObjectFunctionModel ifFalse) {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
    }

    public ObjectSpace getParameterSpace() {
        return condition.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return ifTrue.getResultSpace();
    }

    public R getResult(P object) throws ResultUnavailableException {
        return (R) (Boolean.TRUE.equals(condition.getResult(object)) ? ifTrue : ifFalse).getResult(object);
    }

    public void addObjectChangesListener(ObjectChangesListener<P> listener) {
        condition.addObjectChangesListener(listener);
        ifTrue.addObjectChangesListener(listener);
        ifFalse.addObjectChangesListener(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener<P> listener) {
        condition.removeObjectChangesListener(listener);
        ifTrue.removeObjectChangesListener(listener);
        ifFalse.removeObjectChangesListener(listener);
    }
}
