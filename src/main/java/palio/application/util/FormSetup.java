package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

// Extra setup of an object created by a form action, from the form's values, before it is committed.
public interface FormSetup {
    void performAction(OmeaObject object, Form form) throws OmeaException;
}
