// Stand-in for the torn framework's ObjectFunctionModel: a function of the objects of a space, telling of changes to its results.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectFunctionModel<P, R> extends ObjectChangesModel<P> {

    ObjectSpace getParameterSpace();

    ObjectSpace getResultSpace();

    R getResult(P object) throws ResultUnavailableException;
}
