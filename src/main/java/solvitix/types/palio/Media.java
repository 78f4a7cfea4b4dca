/*
 * Type module for the "media" pool: each list or tree row shows a fixed picture icon, the code as
 * title, the name as info and the file name as hint. No presentation is made, so
 * createPresentation returns null for both tree and list.
 */
package solvitix.types.palio;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.presentation.DefaultPresentation;
import torn.util.ResourceManager;

public class Media extends PalioType {

	public Media(PalioEnvironment env) {
		super(env, "media");
	}

	public ObjectContentModel<OmeaObjectId> createContent(boolean tree) {
		DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
		content.add("icon", Functions.fixed(ResourceManager.getIcon("cool/picture.gif")));
		content.add("title", attribute("code"));
		content.add("info", attribute("name"));
		content.add("hint", attribute("fileName"));
		return content;
	}

	public DefaultPresentation<OmeaObjectId> createPresentation(boolean tree) {
		return null;
	}
}
