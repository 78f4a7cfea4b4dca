package solvitix.types.versioner;

import solvitix.util.Language;

import palio.application.session.OmeaEnvironment;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.presentation.DefaultPresentation;

/*
 * A type module of the versioner environment: the pool with the same id and how its objects are shown.
 */
public abstract class VersionerType implements OmeaEnvironment.Type {

	private final VersionerEnvironment environment;
	private final String type;
	private ObjectContentModel<OmeaObjectId> contentForList, contentForTree;

	public VersionerType(VersionerEnvironment environment, String type) {
		this.environment = environment;
		this.type = type;
		environment.registerType(type, this);
	}

	public abstract ObjectContentModel<OmeaObjectId> createContent(boolean tree);

	public abstract DefaultPresentation<OmeaObjectId> createPresentation(boolean tree);

	public VersionerEnvironment environment() {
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
