package solvitix.types;

import solvitix.util.Language;

import palio.application.session.OmeaEnvironment;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.presentation.DefaultPresentation;

/*
 * What the type modules of the Palio and versioner environments share: the pool of the environment with the
 * same id, its texts, and how its objects are shown in lists and trees (made on first use).
 */
public abstract class EnvironmentType<E extends OmeaEnvironment<?, ?>> implements OmeaEnvironment.Type {

	private final E environment;
	private final String type;
	private ObjectContentModel<OmeaObjectId> contentForList, contentForTree;

	protected EnvironmentType(E environment, String type) {
		this.environment = environment;
		this.type = type;
	}

	public abstract ObjectContentModel<OmeaObjectId> createContent(boolean tree);

	public abstract DefaultPresentation<OmeaObjectId> createPresentation(boolean tree);

	public E environment() {
		return environment;
	}

	public OmeaContext context() {
		return environment.context();
	}

	public OmeaPool pool() {
		return environment.pool(type);
	}

	public String type() {
		return type;
	}

	public String lang(String key) {
		return Language.getText(type + "." + key);
	}

	public ObjectContentModel<OmeaObjectId> cachedContentForList() {
		if (contentForList == null)
			contentForList = createContent(false);
		return contentForList;
	}

	public ObjectContentModel<OmeaObjectId> cachedContentForTree() {
		if (contentForTree == null)
			contentForTree = createContent(true);
		return contentForTree;
	}
}
