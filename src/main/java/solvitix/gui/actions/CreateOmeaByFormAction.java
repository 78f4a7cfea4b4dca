package solvitix.gui.actions;

import java.awt.Component;

import solvitix.types.palio.PalioType;
import solvitix.util.Language;

import palio.application.util.BOLikeContext;
import palio.application.util.DataTransfer;

import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.util.Property;

/*
 * Creates an object of the type's pool from a form: the form's values, then performExtraAction (e.g. the parent
 * reference), then a commit of the shared local context; the changes are cancelled on error.
 */
public abstract class CreateOmeaByFormAction extends FormBasedAction {

	private final PalioType type;

	public CreateOmeaByFormAction(PalioType type, Component parent, Property... properties) {
		super(Language.getText("actions.new", type.lang("single")), Language.getText("actions.new", type.lang("single")), parent, properties);
		this.type = type;
	}

	protected void performExtraAction(BOLikeContext context, OmeaObject object, StandardForm form) throws OmeaException {
	}

	protected void performAction(StandardForm form) throws OmeaException {
		BOLikeContext context = type.environment().sharedLocalContext();
		try {
			OmeaObject object = context.newTransitoryObject(Queries.all(type.pool()));
			object.makePermanent();
			DataTransfer.exportDataToObject(object, form);
			performExtraAction(context, object, form);
			context.commitChanges();
		} catch (OmeaException e) {
			context.cancelChanges();
			throw e;
		}
	}
}
