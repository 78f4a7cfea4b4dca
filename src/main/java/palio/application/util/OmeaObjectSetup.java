package palio.application.util;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

// Extra setup of an object created by a form action, before it is committed (e.g. its parent reference).
public interface OmeaObjectSetup {
    void performAction(OmeaObject object) throws OmeaException;
}
