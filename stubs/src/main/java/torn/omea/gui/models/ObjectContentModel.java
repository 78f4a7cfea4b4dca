// Stand-in for the torn framework's ObjectContentModel: named slots (title, info, hint, icon, ...) computed for the objects of a space.
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectContentModel<T> extends ObjectChangesModel<T>, ObjectTransferModel {

    ObjectSpace getSpace();

    // null when there is no such slot
    ObjectFunctionModel<T, ?> extractSlot(String slot);

    boolean containsSlot(String slot);
}
