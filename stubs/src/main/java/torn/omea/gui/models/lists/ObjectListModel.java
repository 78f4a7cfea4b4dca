// Stand-in for the torn framework's ObjectListModel: an ordered list of objects, usable as a Swing list model.
package torn.omea.gui.models.lists;

import javax.swing.ListModel;
import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectListModel<T> extends ListModel<T>, ObjectTransferModel {

    // -1 when the object is not listed
    int indexOf(Object object);
}
