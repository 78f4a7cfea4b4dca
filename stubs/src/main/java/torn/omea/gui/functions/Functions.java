// Stand-in for the torn framework's Functions: fixed values, Omea function converters and functions dispatched by parameter space.
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetModel;

public class Functions {

    public static <R> ObjectFunctionModel<Object, R> fixed(R value) {
        return new FixedFunction<R>(value);
    }

    public static OmeaToObjectFunctionConverter converter(ObjectSetModel items, OmeaContext context) {
        return new OmeaToObjectFunctionConverter(items, context);
    }

    // each object is given to the first function whose parameter space holds it (no function: null)
    public static ObjectFunctionModel compound(final ObjectFunctionModel... functions) {
        return new ObjectFunctionModel() {
            public ObjectSpace getParameterSpace() {
                ObjectSpace[] spaces = new ObjectSpace[functions.length];
                for (int i = 0; i < spaces.length; i++)
                    spaces[i] = functions[i].getParameterSpace();
                return Spaces.union(spaces);
            }

            public ObjectSpace getResultSpace() {
                ObjectSpace[] spaces = new ObjectSpace[functions.length];
                for (int i = 0; i < spaces.length; i++)
                    spaces[i] = functions[i].getResultSpace();
                return Spaces.union(spaces);
            }

            public Object getResult(Object object) throws ResultUnavailableException {
                for (ObjectFunctionModel f : functions)
                    if (f.getParameterSpace().contains(object))
                        return f.getResult(object);
                return null;
            }

            public void addObjectChangesListener(ObjectChangesListener listener) {
                for (ObjectFunctionModel f : functions)
                    f.addObjectChangesListener(listener);
            }

            public void removeObjectChangesListener(ObjectChangesListener listener) {
                for (ObjectFunctionModel f : functions)
                    f.removeObjectChangesListener(listener);
            }
        };
    }
}
