/*
 * Collects object ids grouped by pool and then runs a portal export as a monitored background
 * process. Callers add objects first, then call exportAll, which stores the context and target,
 * sizes the progress bar and starts the process. performProcess passes this instance to
 * PortalExportProcess.doExport twice: once as the filter delegate that says which objects to
 * create or update, delete and execute, and once as the monitor for cancellation, per-object
 * progress and compression. Progress uses the same weights in exportAll's maximum and in
 * willExport's counter: 5 for the "objects" and "media" pools and 1 for every other pool.
 */
package solvitix.portal;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import solvitix.util.Language;

import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess3;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.BackgroundProcess;

public class CreatePortalFileProcess extends MonitoredBackgroundProcess3 implements FilteredExportDelegate, PortalExportProcess.PortalExportProcessMonitor
{
  /**
   * Maps each pool to the ids queued from it; the sets make repeated adds of one id count once,
   * both in the export and in the progress maximum.
   */
  private final HashMap<OmeaPool, HashSet<OmeaObjectId>> toExport = new HashMap<OmeaPool, HashSet<OmeaObjectId>>(17);
  /**
   * Every id here is also in toExport, because addObjectToExecute adds to both collections.
   */
  private final HashSet<OmeaObjectId> toExecute = new HashSet<OmeaObjectId>(3);

  /**
   * Set by exportAll before start() and read by performProcess, so the process must be started
   * through exportAll.
   */
  private OmeaContext context;
  private File target;

  public CreatePortalFileProcess(Component parent)
  {
    super("Creating portal file", parent, Language.getText("portal-files.create.please-wait"), 0, 0);
  }

  /**
   * Adds object.
   */
  public void addObject(OmeaObjectId object)
  {
    // Looks up the pool's set and creates it on first use, so a pool gets a map entry only once it
    // has at least one object.
    OmeaPool pool = object.getPool();
    HashSet<OmeaObjectId> poolToExport = toExport.get(pool);

    if (poolToExport == null)
    {
      poolToExport = new HashSet<OmeaObjectId>(17);
      toExport.put(pool, poolToExport);
    }

    poolToExport.add(object);
  }

  /**
   * Adds objects
   */
  public void addObjects(Collection<OmeaObjectId> objects)
  {
    for (OmeaObjectId objectId: objects)
    {
      addObject(objectId);
    }
  }

  /**
   * Adds objects.
   */
  public void addObjects(QueryResult result) throws OmeaException
  {
    // Drains the query result; an OmeaException from hasNext or next stops the loop and leaves the
    // objects already added in place.
    while (result.hasNext())
    {
      addObject(result.next().getId());
    }
  }

  /**
   * Adds object, that should be executed after creating portal file.
   */
  public void addObjectToExecute(OmeaObjectId object)
  {
    addObject(object);
    toExecute.add(object);
  }

  /**
   * Returns given objects.
   */
  public Set getCreatedOrUpdatedObjects(OmeaPool pool)
  {
    HashSet<OmeaObjectId> poolToExport = toExport.get(pool);
    // Returns the live per-pool set. A pool with nothing queued yields the empty set instead of
    // null.
    return poolToExport != null ? poolToExport : Collections.EMPTY_SET;
  }

  /**
   * Returns always empty set.
   */
  public Set getDeletedObjects(OmeaPool pool)
  {
    // This delegate never asks for deletions; the export only creates, updates and executes.
    return Collections.EMPTY_SET;
  }

  /**
   * Returns set of objects, that should be executed.
   */
  public Set getObjectsToExecute()
  {
    return toExecute;
  }

  /**
   * Implementation of cheking process.
   */
  public void performProcess() throws BackgroundProcess.CanceledException
  {
    try
    {
      // Blocks until the export returns, reporting progress through willExport and willCompress on
      // this same object.
      PortalExportProcess.doExport(context, target, this, this);

      // The completion message is posted to the Swing event thread because performProcess runs in
      // the background.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          Messages.showInfoMessage(getParent(), Language.getText("portal-files.create.completed"));
        }
      });
    }
    catch (IOException e)
    {
      Messages.showErrorMessage(e);
    }
    catch (OmeaException e)
    {
      Messages.showErrorMessage(e);
    }
  }

  /**
   * Running progress weight. Each willExport call adds 1 or 5 to it, so after all objects it
   * reaches the maximum computed in exportAll.
   */
  int current = 0;

  /**
   * PortalExportProcessMonitor.isCancelled implementation.
   */
  public boolean isCancelled()
  {
    return isCanceled();
  }

  /**
   * PortalExportProcessMonitor.willExport implementation.
   */
  public void willExport(OmeaObjectId object)
  {
    // The note and value are set before the increment, so the bar shows the weight of the objects
    // already finished. For example, two "media" objects report 0 and then 5.
    setProgressAndNote(current, object.toString());

    String poolId = object.getPool().getId();

    if (poolId.equals("objects") || poolId.equals("media"))
    {
      current += 5;
    }
    else
    {
      current ++;
    }
  }

  /**
   * PortalExportProcessMonitor.willCompress implementation.
   */
  public void willCompress()
  {
    // At compression time current holds the full weight of all exported objects, so the bar stays
    // at its end while the note changes.
    setProgressAndNote(current, Language.getText("portal-files.create.please-wait.compression"));
  }

  /**
   * Performs start of exporting objects to portal file.
   */
  public void exportAll(OmeaContext context, File target)
  {
    this.context = context;
    this.target = target;

    // Example: 3 ids in "objects", 2 in "media" and 4 in another pool give 15 + 10 + 4 = 29.
    int max = 0;

    for (Map.Entry<OmeaPool, HashSet<OmeaObjectId>> entry: toExport.entrySet())
    {
      String pool = entry.getKey().getId();

      // Aby ustawić odpowiednio szybkość progress meter, ale jakaś przybliżona miara.
      if (pool.equals("objects") || pool.equals("media"))
      {
        max += entry.getValue().size() * 5;
      }
      else
      {
        max += entry.getValue().size();
      }
    }

    // The maximum must be set before start(), because willExport begins reporting as soon as the
    // export runs.
    setMaximum(max);

    start();
  }
}
