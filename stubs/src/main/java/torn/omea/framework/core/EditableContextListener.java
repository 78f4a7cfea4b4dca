// Stand-in for the torn framework's EditableContextListener: told of the changes, commits and errors of an editable context.
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContextListener {

    void stateChanged(EditableContext context);

    void changesCanceled(EditableContext context);

    void changesCommited(EditableContext context);

    void errorOccured(EditableContext context, OmeaException ex);

    void objectChanged(EditableContext context, OmeaObjectId id);
}
