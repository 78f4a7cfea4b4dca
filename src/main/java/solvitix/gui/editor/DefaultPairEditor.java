/*
 * Shows and edits the pairs of a pair pool that reference the master selector's current item. A
 * set model, filtered by that item on masterSide, feeds a list of the pairs' otherSide objects; a
 * selection that is not an object id empties the list. Add picks from all objects of the other
 * side's type, using a chooser built once and reused. Delete takes the selected other object. Both
 * go through change, which commits in a new context and shows any error in a message.
 */
package solvitix.gui.editor;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.palio.PalioType;
import solvitix.util.Language;

import palio.application.util.ActionBuilder;
import palio.application.util.BOLikeContext;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.sets.AccessedSetModel2;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;

/*
 * The objects paired with the master selector's item through a pair pool (e.g. the pages of a privilege);
 * Add pairs the master with an object picked from all of the other side, Delete removes the selected pair.
 */
public class DefaultPairEditor {

	private final PalioEnvironment env;
	private final PairPool pairs;
	private final String masterSide;
	private final Component pane;
	private ListSelector chooser;

	public DefaultPairEditor(final String title, final PalioEnvironment env, String pairPoolId, String otherSide, final String masterSide, final Selector master) {
		this.env = env;
		this.masterSide = masterSide;
		pairs = (PairPool) env.pool(pairPoolId);
		// Starts with no pairs until the master selects an object.
		final SimpleSetModel set = new SimpleSetModel(env.context(), Queries.none(pairs));
		master.addObjectSelectionListener((previous, next) -> {
			if (next instanceof OmeaObjectId)
				set.setFilter(Queries.refAccess(pairs, masterSide, (OmeaObjectId) next));
			else
				set.setEmptyFilter();
		});
		// The list shows the otherSide reference of each pair, and the Delete action passes its
		// selected item to change as the other side's id.
		final ListSelector others = GenericComponents.createDefaultListSelector(env, new AccessedSetModel2(set, otherSide), false);
		final PalioType otherType = env.getType(pairs.getReferencedPool(otherSide));
		pane = MenuFactory.appendSmallTopMenu(others, title, new Object[] {
			ActionBuilder.action_generic(Language.getText("generics.add"), "cool/plus.gif", master, new Function(1) {
				public Object invoke(Object masterItem) {
					if (chooser == null) {
						chooser = GenericComponents.createDefaultListSelector(env, otherType.all(), false);
						chooser.getPane().setPreferredSize(new Dimension(300, 300));
					}
					// Nothing changes when the dialog is cancelled or no item is picked. The
					// chooser keeps its last selection between uses.
					if (JOptionPane.showConfirmDialog(others.getPane(), chooser.getPane(), title, JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && chooser.getSelectedItem() != null)
						change((OmeaObjectId) masterItem, (OmeaObjectId) chooser.getSelectedItem(), true);
					return null;
				}
			}),
			ActionBuilder.action_generic(CommonsLanguage.getText("generics.delete"), "cool/minus.gif", others, new Function(1) {
				public Object invoke(Object other) {
					change((OmeaObjectId) master.getSelectedItem(), (OmeaObjectId) other, false);
					return null;
				}
			})
		}, null).getPane();
		pane.setPreferredSize(new Dimension(300, 150));
	}

	public Component getPane() {
		return pane;
	}

	private void change(OmeaObjectId masterItem, OmeaObjectId other, boolean add) {
		// Pair ids are ordered (left, right): when the master side references the left pool, the
		// master goes first, otherwise second.
		PairPool.Id id = pairs.getLeftPool().equals(pairs.getReferencedPool(masterSide))
				? pairs.getObjectId(masterItem, other) : pairs.getObjectId(other, masterItem);
		// Each change gets a fresh context over the environment's context. On error nothing is
		// committed, the message is shown and the context is dropped.
		BOLikeContext context = new BOLikeContext(env.context());
		try {
			if (add)
				context.newTransitoryObject(Queries.is(id)).makePermanent();
			else
				context.getEditable(id).makeTransitory();
			context.commitChanges();
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}
}
