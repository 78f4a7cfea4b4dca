/*
 * Builds one shared OmeaMetaData named palio.designer in the private constructor. Each
 * addSimplePool call declares a pool with its key type, the chained attribute and reference calls
 * declare its slots, and each reference names its target pool by its exact string name. The single
 * instance is made when the class loads, and the static getters hand out the pools that are kept
 * in fields; the other pools are still part of the model.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * The Palio data model: every pool of a portal, as the Designer and the server both see it.
 */
public class PalioMetaData extends OmeaMetaData {

	/**
	 * Eager singleton: built during class initialisation, so the static getters never see a null
	 * instance.
	 */
	private static final PalioMetaData instance = new PalioMetaData();

	private final SimplePool types, objects, pages, privs, media, tasks, objectTypes;
	private final PairPool designerUsersTypes;
	private final OmeaPool designerHistory;

	private PalioMetaData() {
		super("palio.designer");

		// Types form a tree: parent points back into the types pool itself.
		types = addSimplePool("types", Long.class);
		types.attribute("name", String.class, false).attribute("code", String.class, false)
			.attribute("description", String.class, false).reference("parent", "types");

		// In the order of declarations, every reference points at a pool declared earlier or at
		// its own pool; new pools keep that order.
		objectTypes = addSimplePool("object-types", Long.class);
		objectTypes.attribute("name", String.class, false);

		// Pool names may hold spaces or hyphens; references must repeat them exactly, as objects
		// does below.
		addSimplePool("object tags", Long.class).attribute("content", String.class, false);

		objects = addSimplePool("objects", Long.class);
		objects.attribute("code", String.class, false).attribute("name", String.class, false)
			.attribute("description", String.class, false).attribute("compression", Boolean.class, false)
			.reference("type", "types").reference("object-type", "object-types");
		// Declared by ownedReference rather than reference, as media's content is; the tag text
		// lives in its own pool instead of on the object.
		objects.ownedReference("tag", "object tags");

		addSimplePool("mime types", Long.class).attribute("name", String.class, false).attribute("value", String.class, false);

		// The bytes of a medium sit in this separate pool, so the media pool itself holds only the
		// descriptive slots.
		addSimplePool("media contents", Long.class).attribute("content", byte[].class, false);

		media = addSimplePool("media", Long.class);
		// lastUpdated is a Date and docSize a BigInteger; the other descriptive slots are strings.
		media.attribute("name", String.class, false).attribute("code", String.class, false)
			.attribute("description", String.class, false).attribute("fileName", String.class, false)
			.attribute("lastUpdated", Date.class, false).attribute("docSize", BigInteger.class, false)
			.reference("type", "types").reference("mimeType", "mime types");
		media.ownedReference("content", "media contents");

		pages = addSimplePool("pages", Long.class);
		pages.attribute("code", String.class, false).attribute("name", String.class, false)
			.attribute("description", String.class, false).attribute("protected", Boolean.class, false)
			.attribute("noChecksum", Boolean.class, false).attribute("binary", Boolean.class, false)
			.attribute("noRefresh", Boolean.class, false).reference("type", "types")
			.reference("mimeType", "mime types").reference("header", "objects").reference("body", "objects");

		privs = addSimplePool("privs", Long.class);
		privs.attribute("name", String.class, false).attribute("code", String.class, false)
			.attribute("description", String.class, false).reference("type", "types");

		// Pair pool linking pages to privs: each slot name is given together with the pool it
		// points at.
		addPairPool("pages privs", "page", "pages", "priv", "privs");

		addSimplePool("roles", Long.class).attribute("name", String.class, false).attribute("code", String.class, false)
			.attribute("description", String.class, false);

		// Same pattern as pages privs: pairs of priv and role.
		addPairPool("privs roles", "priv", "privs", "role", "roles");

		addSimplePool("tasks-groups", Long.class).attribute("name", String.class, false)
			.attribute("description", String.class, false);

		tasks = addSimplePool("tasks", Long.class);
		tasks.attribute("name", String.class, false).attribute("description", String.class, false)
			.attribute("active", Boolean.class, false).attribute("startDate", Date.class, false)
			.attribute("period", BigInteger.class, false).reference("group", "tasks-groups")
			.reference("object", "objects");

		// The only simple pool keyed by String instead of Long.
		addSimplePool("globals", String.class).attribute("value", String.class, false)
			.attribute("default_value", String.class, false).attribute("description", String.class, false);

		addSimplePool("designer-users", Long.class).attribute("login", String.class, false)
			.attribute("firstName", String.class, false).attribute("lastName", String.class, false)
			.attribute("description", String.class, false);

		addSimplePool("designer-roles", Long.class).attribute("systemId", String.class, false)
			.reference("user", "designer-users");

		// Kept in a field, unlike the two pair pools above, so that designerUsersTypes() can
		// return it.
		designerUsersTypes = addPairPool("designer-users types", "user", "designer-users", "type", "types");

		// Patches form a tree through parent, like types.
		addSimplePool("patches", Long.class).attribute("name", String.class, false)
			.attribute("description", String.class, false).attribute("endDate", Date.class, false)
			.reference("parent", "patches");

		// Assigned from the end of the chain, hence typed as OmeaPool rather than SimplePool like
		// the other fields.
		designerHistory = addSimplePool("designer-history", Long.class).attribute("operationDate", Date.class, false)
			.attribute("operationType", String.class, false).attribute("objectPool", String.class, false)
			.attribute("objectID", String.class, false).reference("user", "designer-users")
			.reference("patch", "patches");
	}

	public static PalioMetaData getInstance() {
		return instance;
	}

	/**
	 * Static shortcuts: each one returns a pool that the constructor stored in a field of the
	 * single instance.
	 */
	public static SimplePool types() {
		return instance.types;
	}

	public static SimplePool objects() {
		return instance.objects;
	}

	public static SimplePool pages() {
		return instance.pages;
	}

	public static SimplePool privs() {
		return instance.privs;
	}

	public static SimplePool media() {
		return instance.media;
	}

	public static SimplePool tasks() {
		return instance.tasks;
	}

	public static SimplePool objectTypes() {
		return instance.objectTypes;
	}

	public static PairPool designerUsersTypes() {
		return instance.designerUsersTypes;
	}

	public static OmeaPool designerHistory() {
		return instance.designerHistory;
	}
}
