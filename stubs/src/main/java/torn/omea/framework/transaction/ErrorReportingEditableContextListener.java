// Stand-in for the torn framework's ErrorReportingEditableContextListener: keeps the last error of an editable context.
package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

public class ErrorReportingEditableContextListener implements EditableContextListener {

    private OmeaException lastError;

    public OmeaException getLastError() {
        return lastError;
    }

    public void errorOccured(EditableContext context, OmeaException ex) {
        lastError = ex;
    }

    public void stateChanged(EditableContext context) {
    }

    public void changesCanceled(EditableContext context) {
    }

    public void changesCommited(EditableContext context) {
    }

    public void objectChanged(EditableContext context, OmeaObjectId id) {
    }
}
