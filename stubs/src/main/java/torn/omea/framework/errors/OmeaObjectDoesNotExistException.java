// Stand-in for the torn framework's OmeaObjectDoesNotExistException: the object with the given id does not exist.
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaObjectUnavailableException {

    public OmeaObjectDoesNotExistException(OmeaObjectId id) {
        super("Object does not exist: " + id);
    }
}
