// Stand-in for the torn framework's Spaces: the object spaces (Java classes, Omea pools, unions, anything).
package torn.omea.gui.models;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;

public class Spaces {

    public static final ObjectSpace anything = object -> true;

    public static ObjectSpace javaClass(Class type) {
        return type::isInstance;
    }

    public static ObjectSpace string() {
        return javaClass(String.class);
    }

    public static ObjectSpace omeaPool(OmeaPool pool) {
        return new OmeaPoolSpace(pool);
    }

    public static ObjectSpace union(final ObjectSpace[] spaces) {
        return object -> {
            for (ObjectSpace s : spaces)
                if (s.contains(object))
                    return true;
            return false;
        };
    }
}
