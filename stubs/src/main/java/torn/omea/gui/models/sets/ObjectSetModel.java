// Stand-in for the torn framework's ObjectSetModel: a live set of objects of a space; events come on the event thread.
package torn.omea.gui.models.sets;

import java.util.Collection;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectSetModel<T> extends ObjectTransferModel {

    ObjectSpace getSpace();

    boolean contains(Object object);

    int getObjectCount();

    // a copy of the content
    Collection<T> getObjects();

    void addObjectSetListener(ObjectSetListener<T> listener);

    void removeObjectSetListener(ObjectSetListener<T> listener);

    // loads the data anew (for sets read from a store)
    void refresh();
}
