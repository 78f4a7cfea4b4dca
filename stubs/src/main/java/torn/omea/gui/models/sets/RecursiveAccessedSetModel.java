// Stand-in for the torn framework's RecursiveAccessedSetModel: all ancestors (by a parent function) of a set's objects.
package torn.omea.gui.models.sets;

import java.util.LinkedHashSet;
import java.util.Set;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class RecursiveAccessedSetModel<T> extends AbstractSetModel<T> {

    private final ObjectSetModel source;
    private final ObjectFunctionModel parent;

    public RecursiveAccessedSetModel(ObjectSetModel source, ObjectFunctionModel parent) {
        super(parent.getResultSpace());
        this.source = source;
        this.parent = parent;
        follow(source);
        follow(parent);
        rebuild();
    }

    protected void rebuild() {
        Set<T> ancestors = new LinkedHashSet<T>();
        for (Object object : source.getObjects())
            try {
                // an ancestor already found brings its own ancestors
                for (T p = (T) parent.getResult(object); p != null && ancestors.add(p); p = (T) parent.getResult(p))
                    ;
            } catch (ResultUnavailableException e) {
                // the rest of this chain is left out
            }
        replace(ancestors);
    }
}
