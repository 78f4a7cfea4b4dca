// Stand-in for the torn framework's Comparators: orders of sort keys (nulls last) and of objects by function results.
package torn.omea.gui;

import java.util.Collections;
import java.util.Comparator;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class Comparators {

    public static final Comparator comparable = (a, b) ->
            a == null ? (b == null ? 0 : 1) : b == null ? -1 : ((Comparable) a).compareTo(b);

    // texts ignoring case first; other values of one class in their natural order
    public static final Comparator default_ascending = (a, b) -> {
        if (a == null || b == null)
            return comparable.compare(a, b);
        if (a instanceof Comparable && !(a instanceof String) && a.getClass() == b.getClass())
            return ((Comparable) a).compareTo(b);
        int result = a.toString().compareToIgnoreCase(b.toString());
        return result != 0 ? result : a.toString().compareTo(b.toString());
    };

    public static final Comparator default_descending = Collections.reverseOrder(default_ascending);

    // the first comparator that tells two objects apart decides
    public static Comparator layers(final Comparator[] comparators) {
        return (a, b) -> {
            for (Comparator c : comparators) {
                int result = c.compare(a, b);
                if (result != 0)
                    return result;
            }
            return 0;
        };
    }

    // by the function's results; objects outside its parameter space are left to other comparators
    public static Comparator function(final ObjectFunctionModel function) {
        return (a, b) -> {
            if (!function.getParameterSpace().contains(a) || !function.getParameterSpace().contains(b))
                return 0;
            try {
                return default_ascending.compare(function.getResult(a), function.getResult(b));
            } catch (ResultUnavailableException e) {
                return 0;
            }
        };
    }
}
