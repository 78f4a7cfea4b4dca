/*
 * Holds the designer's model of one Palio service. It keeps one instance of each pool module,
 * shared derived models built on demand, fixed icon functions, and helpers that fill content
 * models according to the pool. The derived sets and indexes are created on the first call to
 * their getter and then reused. Objects and Pages read pageBodies and taskObjects to choose their
 * flag icons. Each module receives this environment when it is constructed and reaches the shared
 * state through it.
 */
package solvitix.types.palio;

import javax.swing.Icon;

import solvitix.modules.projects.DesignerHistory;
import solvitix.modules.projects.Patches;
import solvitix.modules.tasks.Tasks;
import solvitix.project.Session;

import palio.application.session.OmeaEnvironment;
import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.functions.AffinityFeature;
import torn.omea.gui.functions.ChoiceFunction;
import torn.omea.gui.functions.FixedFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;
import torn.omea.gui.models.sets.AccessedSetModel;
import torn.omea.gui.models.sets.AccessedSetModel2;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.util.ResourceManager;

public class PalioEnvironment extends OmeaEnvironment<PalioType, Session> {

	public PalioEnvironment(String service, Session session) {
		super(PalioMetaData.getInstance(), service, session);
	}

	private ObjectSetModel<OmeaObjectId> pageBodies = null;

	/**
	 * This is the set of objects that some page references as its "body". It is built from all
	 * pages on the first call, and later callers share that same model.
	 */
	public ObjectSetModel pageBodies() {
		if (pageBodies == null) {
			pageBodies = new AccessedSetModel(pages.all(), pages.reference("body"));
		}
		return pageBodies;
	}

	private UniqueIndex<OmeaObjectId, Object> codeToObject = null;

	/**
	 * Maps the code attribute to the object carrying it, using a UniqueIndex over all objects. It
	 * is built once, on first call.
	 */
	public UniqueIndex<OmeaObjectId, Object> codeToObject() {
		if (codeToObject == null) {
			codeToObject = new UniqueIndex(objects.all(), objects.attribute("code"));
		}
		return codeToObject;
	}

	private UniqueIndex<OmeaObjectId, Object> codeToPage = null;

	/**
	 * The same one-time lazy index as codeToObject, but over pages and their code.
	 */
	public UniqueIndex<OmeaObjectId, Object> codeToPage() {
		if (codeToPage == null) {
			codeToPage = new UniqueIndex(pages.all(), pages.attribute("code"));
		}
		return codeToPage;
	}

	private OmeaObjectSetModel taskObjects = null;

	/**
	 * Objects referenced through the "object" attribute of tasks, which drive the task flag icon.
	 */
	public OmeaObjectSetModel taskObjects() {
		if (taskObjects == null) {
			taskObjects = new AccessedSetModel2(tasks.all(), "object");
		}
		return taskObjects;
	}

	//--------------------------------------------------------------------------
	// common functions

	public static final ObjectFunctionModel<Object, Icon> icon_objects = Functions.fixed(ResourceManager.getIcon("cool/objects.gif"));
	/**
	 * Each icon function returns the same icon whatever the row, so one static instance can serve
	 * every model.
	 */
	public static final ObjectFunctionModel<Object, Icon> icon_folder = Functions.fixed(ResourceManager.getIcon("small/folder.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_folder_teal = Functions.fixed(ResourceManager.getIcon("small/folder-teal.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_task = Functions.fixed(ResourceManager.getIcon("cool/tasks.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_key = Functions.fixed(ResourceManager.getIcon("cool/key.gif"));
	public static final ObjectFunctionModel<Object, Icon> icon_page = Functions.fixed(ResourceManager.getIcon("cool/page.gif"));
	/**
	 * Yields null typed as an Icon. It is the last fallback in the ChoiceFunction chains.
	 */
	public static final ObjectFunctionModel<Object, Icon> icon_empty = new FixedFunction(null, Spaces.javaClass(Icon.class));

	//--------------------------------------------------------------------------

	public void putTableColumns(OmeaContentModel content, String type) {

		// These checks are independent, so a pool can receive a type-specific icon and also the
		// code column added below.
		if (type.equals("objects")) {
			content.add("icon", icon_objects);
			content.add("flag",
					new ChoiceFunction(new AffinityFeature(pageBodies()), icon_page,//
							new ChoiceFunction(new AffinityFeature(taskObjects()), icon_task, icon_empty)));
		}

		if (type.equals("pages")) {
			content.add("isProtected", OmeaFunctions.attribute(context().getMetaData().getPool("pages"), "protected"));
			// The "isProtected" slot must be added before extractSlot reads it. Pages whose
			// protected attribute is set get the key icon, and the others get the empty icon.
			content.add("icon", new ChoiceFunction(content.extractSlot("isProtected"), icon_key, icon_empty));
		}

		if (type.equals("privs")) {
			content.add("icon", icon_key);
		}

		// Any pool with a code attribute gets a "code" column, whatever its type string.
		if (pool(type).isAttribute("code")) {
			content.add("code", OmeaFunctions.attribute(pool(type), "code"));
		}
	}

	public OmeaContentModel createDefaultContent(ObjectSetModel<OmeaObjectId> items) {
		OmeaContentModel content = new OmeaContentModel(items, context());

		OmeaPool pool = ((OmeaPoolSpace) items.getSpace()).getPool();

		// Pools with a code show the code as title and the name as info. "mime types" shows name
		// and value. Any other pool shows only a name title, with no info.
		if (pool.isAttribute("code")) {
			content.add("title", OmeaFunctions.attribute(pool, "code"));
			content.add("info", OmeaFunctions.attribute(pool, "name"));
		} else

		if (pool.getId().equals("mime types")) {
			content.add("title", OmeaFunctions.attribute(pool, "name"));
			content.add("info", OmeaFunctions.attribute(pool, "value"));
		} else {
			content.add("title", OmeaFunctions.attribute(pool, "name"));
		}

		if (pool.isAttribute("description")) {
			content.add("hint", OmeaFunctions.attribute(pool, "description"));
		}

		return content;
	}

	//--------------------------------------------------------------------------
	// tool modules

	public final Pages pages = new Pages(this);
	/**
	 * These modules are field initializers, so they are created in this order while the
	 * environment is constructed, each receiving this environment. The lazy getters above read
	 * pages, objects and tasks only when they are called.
	 */
	public final Objects objects = new Objects(this);
	public final Media media = new Media(this);
	public final Types types = new Types(this);
	public final ObjectTypes objectTypes = new ObjectTypes(this);
	public final TaskGroups taskGroups = new TaskGroups(this);
	public final Tasks tasks = new Tasks(this);
	public final Privs privs = new Privs(this);
	public final Roles roles = new Roles(this);
	public final Globals globals = new Globals(this);
	public final Patches patches = new Patches(this);
	public final MimeTypes mimeTypes = new MimeTypes(this);
	public final DesignerUsers designerUsers = new DesignerUsers(this);
	public final DesignerUserRoles designerRoles = new DesignerUserRoles(this);
	public final DesignerHistory history = new DesignerHistory(this);

}
