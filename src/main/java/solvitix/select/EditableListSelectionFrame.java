package solvitix.select;

import java.awt.event.ActionEvent;

import solvitix.gui.GenericComponents;
import solvitix.types.palio.PalioType;
import solvitix.util.Language;

import palio.application.session.OmeaEnvironment;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.util.VetoException;

/*
 * Picks an item from the list of all items of a pool, where items can also be created and edited: the subclass
 * changes them in the shared local context, this frame commits (or cancels on error) and selects the item.
 */
public abstract class EditableListSelectionFrame extends SelectorFrame {

	protected final OmeaEnvironment context;

	public EditableListSelectionFrame(OmeaEnvironment context, String itemType, String title) {
		super(title);
		this.context = context;
		install(GenericComponents.createDefaultListSelector(context, ((PalioType) context.getType(itemType)).all(), false),
				new ExtendedAction(Language.getText("generics.add")) {
					public void actionPerformed(ActionEvent e) {
						change(true);
					}
				},
				new ExtendedAction(CommonsLanguage.getText("generics.edit")) {
					public void actionPerformed(ActionEvent e) {
						change(false);
					}
				});
	}

	// null: nothing created
	protected abstract OmeaObjectId createNewItem() throws OmeaException;

	// null: nothing changed
	protected abstract OmeaObjectId editItem(OmeaObjectId item) throws OmeaException;

	private void change(boolean create) {
		OmeaObjectId item = (OmeaObjectId) selector.getSelectedItem();
		if (!create && item == null)
			return;
		BOLikeContext shared = context.sharedLocalContext();
		try {
			OmeaObjectId id = create ? createNewItem() : editItem(item);
			if (id == null)
				return;
			shared.commitChanges();
			selector.setSelectedItem(id);
		} catch (OmeaException e) {
			shared.cancelChanges();
			Messages.showErrorMessage(e);
		} catch (VetoException e) {
			// the selector keeps its selection
		}
	}
}
