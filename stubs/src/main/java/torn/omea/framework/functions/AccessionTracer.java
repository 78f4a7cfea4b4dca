// Stand-in for the torn framework's AccessionTracer: told of every object a function read, so callers can follow its changes.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

public interface AccessionTracer {

    void objectAccessed(OmeaObjectId id);
}
