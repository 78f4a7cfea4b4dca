/*
 * Connects the editor's edit context to the Palio object store. For an object id it loads either
 * document content (object type key plus tag text) or a property copy. It writes edited properties
 * and tag text back through the shared local context and commits them together. A listener
 * registered in the constructor reloads or drops open items when the store commits transactions or
 * reopens, and dispose must be called to unregister it.
 */
package solvitix.modules.object;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import solvitix.editor.DocumentContent;
import solvitix.project.Session;
import solvitix.util.Data;
import solvitix.util.Language;
import solvitix.util.ModificationInfo;

import palio.application.util.DataTransfer;

import torn.editor.context.EditContext;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.util.Disposable;

public class ObjectEditContext extends EditContext implements ModificationInfo, Disposable
{
	private final StorageErrorHandler storageErrorHandler;
	private final Session context;

	public ObjectEditContext(Session context, StorageErrorHandler storageErrorHandler)
	{
		this.context = context;
		this.storageErrorHandler = storageErrorHandler;
		// The listener field's initializer runs before the constructor body, so contextListener is
		// already set when it is registered here.
		context.palio().context().addContextListener(contextListener);
	}

	private final ContextListener contextListener = new ContextListener()
	{
		// The work is moved onto the Swing event thread. Deleted items are reported first; each
		// changed object then has its pending local edits discarded before it is reloaded, so the
		// stored version replaces unsaved changes.
		public void transactionCommited(final TransactionNotice notice)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Iterator deletedIterator = notice.getDeletedObjects().iterator();
					while (deletedIterator.hasNext())
						notifyItemDeleted(deletedIterator.next());

					Iterator changedIterator = notice.getChangedObjects().iterator();
					while (changedIterator.hasNext())
					{
						final Object id = changedIterator.next();
						revokeChanges(id, storageErrorHandler);
						reload(id, storageErrorHandler);
					}
				}
			});
		}

		public void contextClosed()
		{
		}

		// When the store context opens again, every open item is reloaded on the Swing thread.
		public void contextOpened()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					reloadAll(storageErrorHandler);
				}
			});
		}
	};

	/**
	 * "DOCUMENT" yields a DocumentContent built from the object-type key, read as a Long, and the
	 * "content" attribute of the object referenced by "tag". Any other content type yields a Data
	 * copy of the object's properties. A missing object or an OmeaException becomes a
	 * StorageException.
	 */
	protected Object loadContent(Object itemID, String contentType) throws StorageException
	{
		try
		{
			OmeaObject object = context.palio().context().get((OmeaObjectId) itemID, false);
			if (object == null)
				throw new StorageException(Language.getText("objects.does-not-exist") + " : " + itemID);
			if ("DOCUMENT".equals(contentType))
			{
				Long typeId = (Long) ((SimplePool.Id) object.getReference("object-type")).getKey();
				String tag = (String) context.palio().context().get(object.getReference("tag")).getAttribute("content");
				return new DocumentContent(typeId, tag);
			}
			else
			{
				Data data = new Data();
				DataTransfer.importDataFromObject(data, object);
				return data;
			}
		}
		catch (OmeaException ex)
		{
			throw new StorageException(ex);
		}
	}

	/**
	 * Each id's edited properties and tag text are written to editable copies, and a single commit
	 * then covers all ids. An OmeaException cancels every pending change in the shared local
	 * context before it is rethrown.
	 */
	protected void storeContent(Object[] itemIDList) throws StorageException
	{
		try
		{
			for (int i = 0; i < itemIDList.length; i++)
			{
				OmeaObjectId id = (OmeaObjectId) itemIDList[i];
				if (id == null)
					throw new StorageException(Language.getText("objects.does-not-exist") + " : " + id);
				Data modifiedProperties = (Data) getEditedContent(id, "PROPERTIES");
				DocumentContent modifiedContent = (DocumentContent) getEditedContent(id, "DOCUMENT");
				if (modifiedProperties != null)
				{
					DataTransfer.exportDataToObject(context.palio().sharedLocalContext().getEditable(id), modifiedProperties);
				}
				if (modifiedContent != null)
				{
					// The document text is stored on a separate tag object, so the referenced
					// object's "content" attribute is the one edited.
					context.palio().sharedLocalContext().getEditable(context.palio().context().get(id).getReference("tag"))
					    .setAttribute("content", modifiedContent.getTag());
				}
			}
			context.palio().sharedLocalContext().commitChanges();
		}
		catch (OmeaException ex)
		{
			context.palio().sharedLocalContext().cancelChanges();
			throw new StorageException(ex);
		}
	}

	public Collection getModifiedItems()
	{
		return Arrays.asList(getModifiedItemList());
	}

	/**
	 * Edited document content wins over stored content. A load failure is swallowed, leaving null
	 * as the result; otherwise the tag text is returned.
	 */
	public Object getItemContent(Object itemID)
	{
		Object content = getEditedContent(itemID, "DOCUMENT");
		try { if (content == null) content = loadContent(itemID, "DOCUMENT"); } catch (StorageException ex) { }
		if (content instanceof DocumentContent)
		{
			return ((DocumentContent) content).getTag();
		}
		return content;
	}

	public void dispose()
	{
		context.palio().context().removeContextListener(contextListener);
	}
}
