// Stand-in for the torn framework's AccessedSetModel: the non-null results of a function (e.g. a reference) over a set.
package torn.omea.gui.models.sets;

import java.util.ArrayList;
import java.util.List;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class AccessedSetModel<T> extends AbstractSetModel<T> {

    private final ObjectSetModel source;
    private final ObjectFunctionModel function;

    public AccessedSetModel(ObjectSetModel source, ObjectFunctionModel function) {
        super(function.getResultSpace());
        this.source = source;
        this.function = function;
        follow(source);
        follow(function);
        rebuild();
    }

    protected void rebuild() {
        List<T> targets = new ArrayList<T>();
        for (Object object : source.getObjects())
            try {
                T target = (T) function.getResult(object);
                if (target != null)
                    targets.add(target);
            } catch (ResultUnavailableException e) {
                // left out until it can be computed
            }
        replace(targets);
    }
}
