/*
 * Asks with the type's deletion message and stops if the user declines; otherwise the object is
 * taken editable from the environment's shared local context, made transitory and committed. An
 * error cancels the pending changes and is shown to the user instead of being thrown.
 */
package solvitix.gui.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.types.palio.PalioType;
import solvitix.util.DefaultActionLocale;

import palio.application.util.BOLikeContext;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/*
 * Deletes the item (setItem) of the type's pool after the user confirms.
 */
public class DeleteOmeaAction extends AbstractAction {

	private final PalioType type;
	private final Component parent;
	private OmeaObjectId item;

	public DeleteOmeaAction(PalioType type, Component parent) {
		this.type = type;
		this.parent = parent;
	}

	public void setItem(OmeaObjectId item) {
		this.item = item;
	}

	public void actionPerformed(ActionEvent e) {
		if (!Messages.confirm(parent, new DefaultActionLocale(type.type()).deletionConfirmation()))
			return;
		BOLikeContext context = type.environment().sharedLocalContext();
		try {
			// item must be set before the action runs, since its editable copy is what gets made
			// transitory.
			context.getEditable(item).makeTransitory();
			context.commitChanges();
		} catch (OmeaException ex) {
			context.cancelChanges();
			Messages.showErrorMessage(ex);
		}
	}
}
