// Stand-in for the torn framework's OmeaIdFunction: a function whose result is an object id of another pool.
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

public interface OmeaIdFunction extends OmeaFunctionModel {

    OmeaPool getResultPool();
}
