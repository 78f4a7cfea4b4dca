/*
 * Subclasses build the form's fields. setupFrame fills them from the item as read in the type's
 * context before the frame shows. performAction copies them onto the editable copy from the
 * environment's shared local context and commits; on error it cancels the context's changes and
 * rethrows, so the form frame stays open.
 */
package solvitix.gui.actions;

import java.awt.Component;

import solvitix.types.palio.PalioType;
import solvitix.util.Language;

import palio.application.util.BOLikeContext;
import palio.application.util.DataTransfer;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/*
 * Edits the item (setItem) in a form: the form shows its values, OK writes them back and commits.
 */
public abstract class EditOmeaByFormAction extends FormBasedAction {

	private final PalioType type;
	private OmeaObjectId item;

	public EditOmeaByFormAction(PalioType type, Component parent) {
		super(Language.getText("actions.edit", type.lang("single")), Language.getText("actions.edit", type.lang("single")), parent);
		this.type = type;
	}

	public void setItem(OmeaObjectId item) {
		this.item = item;
	}

	protected boolean setupFrame(StandardForm form) throws OmeaException {
		// reads through type.context(), not through the shared local context that performAction
		// writes to
		DataTransfer.importDataFromObject(form, type.context().get(item));
		return true;
	}

	protected void performAction(StandardForm form) throws OmeaException {
		BOLikeContext context = type.environment().sharedLocalContext();
		try {
			DataTransfer.exportDataToObject(context.getEditable(item), form);
			context.commitChanges();
		} catch (OmeaException e) {
			context.cancelChanges();
			throw e;
		}
	}
}
