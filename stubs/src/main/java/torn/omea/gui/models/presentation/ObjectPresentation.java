// Stand-in for the torn framework's ObjectPresentation: how objects look (slots title, info, hint, icon, flag, color, style).
package torn.omea.gui.models.presentation;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public interface ObjectPresentation<T> extends ObjectContentModel<T> {

    default String getTitle(T object) throws ResultUnavailableException {
        ObjectFunctionModel<T, ?> title = extractSlot("title");
        Object value = title == null ? null : title.getResult(object);
        return value == null ? null : value.toString();
    }

    // told of every change of the presentation, the title's included
    default void addTitleObjectChangesListener(ObjectChangesListener<T> listener) {
        addObjectChangesListener(listener);
    }
}
