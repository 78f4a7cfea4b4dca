// Stand-in for the torn framework's OmeaObjectId: the identity of a row in a pool (equal ids name the same row).
package torn.omea.framework.core;

import java.io.Serializable;

public interface OmeaObjectId extends Serializable {

    OmeaPool getPool();
}
