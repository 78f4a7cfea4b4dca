/*
 * Type module for the "mime types" pool: rows show the name as title and the value as info, the
 * same for lists and trees; createPresentation always returns null.
 */
package solvitix.types.palio;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.presentation.DefaultPresentation;

public class MimeTypes extends PalioType {

	public MimeTypes(PalioEnvironment env) {
		// The pool id contains a space.
		super(env, "mime types");
	}

	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("title", attribute("name"));
		content.add("info", attribute("value"));
		return content;
	}

	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		return null;
	}
}
