// Stand-in for the torn framework's DefaultContentModel: named slot functions for the objects of a space; relays their change notices.
package torn.omea.framework.models;

import java.util.HashMap;
import java.util.Map;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;

public class DefaultContentModel<T> extends ObjectChangesSupport<T> implements ObjectContentModel<T> {

    private final Map<String, ObjectFunctionModel> slots = new HashMap<String, ObjectFunctionModel>();

    public DefaultContentModel(ObjectSpace space) {
        super(space);
    }

    // replaces the slot's former function
    public void add(String slot, ObjectFunctionModel function) {
        ObjectFunctionModel former = slots.put(slot, function);
        if (former != null)
            former.removeObjectChangesListener(this);
        function.addObjectChangesListener(this);
    }

    public ObjectFunctionModel<T, ?> extractSlot(String slot) {
        return slots.get(slot);
    }

    public boolean containsSlot(String slot) {
        return slots.containsKey(slot);
    }
}
