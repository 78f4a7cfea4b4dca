package palio.services.portal;

import java.util.Set;

import torn.omea.framework.core.OmeaPool;

/**
 * Chooses what a portal export writes: the changed objects of each pool, the deleted ones
 * and the objects the portal file runs after its import.
 */
public interface FilteredExportDelegate {

	Set getCreatedOrUpdatedObjects(OmeaPool pool);

	Set getDeletedObjects(OmeaPool pool);

	Set getObjectsToExecute();
}
