package solvitix.select;

import solvitix.types.palio.PalioEnvironment;
import solvitix.util.Language;

import palio.application.session.OmeaEnvironment;

// Picks a type (category) from the type tree.
public class PalioTypeSelectionFrame extends SelectorFrame {

	public PalioTypeSelectionFrame(OmeaEnvironment env) {
		super(Language.getText("types.select"));
		install(((PalioEnvironment) env).types.createSelector());
	}
}
