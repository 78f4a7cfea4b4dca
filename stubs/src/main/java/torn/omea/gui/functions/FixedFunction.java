// Stand-in for the torn framework's FixedFunction: the same value for every object.
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.Spaces;

public class FixedFunction<R> extends StaticFunction<Object, R> {

    private final R value;

    public FixedFunction(R value) {
        this(value, value == null ? Spaces.anything : Spaces.javaClass(value.getClass()));
    }

    public FixedFunction(R value, ObjectSpace resultSpace) {
        super(Spaces.anything, resultSpace);
        this.value = value;
    }

    public R getResult(Object object) {
        return value;
    }
}
