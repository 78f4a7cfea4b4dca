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
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.util.VetoException;

/*
 * Picks an item from the list of all items of a pool, where items can also be created and edited: the subclass
 * changes them in the shared local context, this frame commits (or cancels on error) and selects the item.
 */
public abstract class EditableListSelectionFrame extends SelectorFrame {

	protected final OmeaEnvironment context;
	// a created item, selected once the list shows it (the list's set gets it after the commit's notice)
	private OmeaObjectId pending;

	public EditableListSelectionFrame(OmeaEnvironment context, String itemType, String title) {
		super(title);
		this.context = context;
		ObjectSetModel items = ((PalioType) context.getType(itemType)).all();
		install(GenericComponents.createDefaultListSelector(context, items, false),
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
		// after the list's own listener, so that the list shows the item
		items.addObjectSetListener(new ObjectSetListener() {
			public void contentChanged() {
			}

			public void objectInserted(Object object) {
				if (object.equals(pending)) {
					pending = null;
					setSelectedObject(object);
				}
			}

			public void objectRemoved(Object object) {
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
			pending = create ? id : null;
			selector.setSelectedItem(id);
		} catch (OmeaException e) {
			shared.cancelChanges();
			Messages.showErrorMessage(e);
		} catch (VetoException e) {
			// the selector keeps its selection
		}
	}
}
