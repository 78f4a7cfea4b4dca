package solvitix.select;

import solvitix.gui.GenericComponents;
import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;

import palio.application.session.OmeaEnvironment;

import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.sets.SimpleSetModel;

// Picks an item of a pool with a "type" reference (pages, objects): the type tree above, the type's items below.
public class CategorizedSelectionFrame extends SelectorFrame {

	public CategorizedSelectionFrame(OmeaEnvironment environment, String poolId) {
		super(Language.getText(poolId + ".select"));
		PalioEnvironment env = (PalioEnvironment) environment;
		SimpleSetModel items = new SimpleSetModel(env.context(), Queries.none(env.pool(poolId)));
		install(GenericComponents.createVerticallySplitCascadeSelector(
				env.types.createSelector(),
				GenericComponents.createDefaultListSelector(env, items, false),
				GenericComponents.genericCascadeHandler(env, items, getDisposables())));
	}
}
