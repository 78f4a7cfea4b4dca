// Stand-in for the torn framework's SingletonPresentation: fixed slot values for one object (e.g. the "no group" null).
package torn.omea.gui.models;

import java.util.Objects;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.FixedFunction;

public class SingletonPresentation<T> extends DefaultContentModel<T> {

    public SingletonPresentation(final T object) {
        super(o -> Objects.equals(o, object));
    }

    public void add(String slot, Object value) {
        add(slot, new FixedFunction(value));
    }
}
