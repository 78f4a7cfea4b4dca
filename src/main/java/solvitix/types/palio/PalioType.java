package solvitix.types.palio;

import java.util.HashMap;
import java.util.Map;

import solvitix.types.EnvironmentType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.OmeaPoolFunctionGenerator;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.presentation.ObjectPresentation;
import torn.omea.gui.models.sets.SimpleSetModel;

/*
 * A type module: the pool of the Palio environment with the same id, how its objects are shown
 * (content for lists and trees, presentation for the navigator) and the functions on them.
 * Everything is made on first use, as the modules are built while the environment is.
 */
public abstract class PalioType extends EnvironmentType<PalioEnvironment> {

	private OmeaObjectSetModel all;
	private OmeaPoolFunctionGenerator generator;
	private final Map<String, ObjectFunctionModel> functions = new HashMap<String, ObjectFunctionModel>();
	private ObjectPresentation<OmeaObjectId> presentationForTree;

	public PalioType(PalioEnvironment environment, String type) {
		super(environment, type);
		environment.registerType(type, this);
	}

	protected OmeaObjectSetModel createFullSet() {
		return new SimpleSetModel(context(), Queries.all(pool()));
	}

	// every object of the pool
	public OmeaObjectSetModel all() {
		if (all == null)
			all = createFullSet();
		return all;
	}

	public SimplePool pool() {
		return (SimplePool) super.pool();
	}

	public ObjectSpace space() {
		return Spaces.omeaPool(pool());
	}

	public OmeaPoolFunctionGenerator generator() {
		if (generator == null)
			generator = new OmeaPoolFunctionGenerator(pool(), context());
		return generator;
	}

	// the functions are kept, one per slot
	private ObjectFunctionModel function(String key, OmeaFunctionModel function) {
		ObjectFunctionModel result = functions.get(key);
		if (result == null)
			functions.put(key, result = generator().convert(function));
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> ObjectFunctionModel<OmeaObjectId, T> attribute(String name) {
		return function("attribute " + name, OmeaFunctions.attribute(pool(), name));
	}

	public <T> ObjectFunctionModel<OmeaObjectId, T> attribute(String name, Class<T> resultClass) {
		return attribute(name);
	}

	@SuppressWarnings("unchecked")
	public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference(String name) {
		return function("reference " + name, OmeaFunctions.reference(pool(), name));
	}

	@SuppressWarnings("unchecked")
	public ObjectFunctionModel<OmeaObjectId, Object> key() {
		return function("key", OmeaFunctions.key(pool()));
	}

	public ObjectPresentation<OmeaObjectId> cachedPresentationForTree() {
		if (presentationForTree == null)
			presentationForTree = createPresentation(true);
		return presentationForTree;
	}
}
