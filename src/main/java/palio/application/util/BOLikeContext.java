package palio.application.util;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.TransactionContext;

/**
 * An editable context whose changes are committed or cancelled by hand, like business objects:
 * a failed commit is thrown to the caller, who cancels the changes.
 */
public class BOLikeContext extends TransactionContext {

	private boolean committing;
	private OmeaException failure;

	public BOLikeContext(OmeaContext base) {
		super(base);
	}

	public synchronized void commitChanges() throws OmeaException {
		committing = true;
		failure = null;
		try {
			commit();
		} finally {
			committing = false;
		}
		if (failure != null)
			throw failure;
	}

	public void cancelChanges() {
		rollback();
	}

	protected void fireError(OmeaException e) {
		if (committing)
			failure = e;
		else
			super.fireError(e);
	}
}
