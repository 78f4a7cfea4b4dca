/*
 * The picker lists the "types" pool and calls move with the chosen target. The moved object's pool
 * decides which reference is set. The change is committed in the environment's shared local
 * context; an error cancels it and is shown to the user rather than thrown.
 */
package solvitix.gui.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Shared;

import palio.application.util.BOLikeContext;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/*
 * Moves the item (setItem) to the type the user picks: the "parent" of a type, the "type" of any other item.
 */
public class MoveElementAction extends AbstractAction {

	private final PalioEnvironment env;
	private final Component parent;
	private OmeaObjectId item;

	public MoveElementAction(PalioEnvironment env, Component parent) {
		this.env = env;
		this.parent = parent;
	}

	public void setItem(OmeaObjectId item) {
		this.item = item;
	}

	public void actionPerformed(ActionEvent e) {
		// item is copied now, so a setItem made while the picker is open does not change what gets
		// moved
		final OmeaObjectId moved = item;
		Shared.getSelectionFramePopupProxy(env, "types", parent, target -> move(moved, (OmeaObjectId) target)).popupWindow();
	}

	private void move(OmeaObjectId moved, OmeaObjectId target) {
		boolean type = moved.getPool().getId().equals("types");
		BOLikeContext context = env.sharedLocalContext();
		// walks up from the target through the parent references; for example, moving type A under
		// B, whose parent is A, reaches A and throws before any reference is changed
		try {
			// a type cannot go under itself or its descendants
			for (OmeaObjectId t = target; type && t != null; t = context.get(t).getReference("parent"))
				if (t.equals(moved))
					throw new OmeaException(Language.getText("navigator.move-under-itself"));
			context.getEditable(moved).setReference(type ? "parent" : "type", target);
			context.commitChanges();
		} catch (OmeaException ex) {
			context.cancelChanges();
			Messages.showErrorMessage(ex);
		}
	}
}
