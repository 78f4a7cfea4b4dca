package solvitix.types.palio.extra;

import palio.application.Home;
import palio.application.config.Configuration;
import palio.application.config.ConfigurationListener;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.presentation.DefaultPresentation;

/**
 * The internal listener for codes priority sensitivity. This listener
 * will setup the presentation appropriate for selected tree type -
 * name-centered or code-centered.
 */
public class CodePriorityManager
implements ConfigurationListener {

	/**
	 * The presentation and the name and code functions it shows.
	 */
	private final DefaultPresentation<OmeaObjectId> presentation;
	private final ObjectFunctionModel<OmeaObjectId,String> name, code;

	/**
	 * Constructs the manager.
	 */
	private CodePriorityManager(DefaultPresentation<OmeaObjectId> presentation, ObjectFunctionModel<OmeaObjectId, String> name, ObjectFunctionModel<OmeaObjectId, String> code) {
		this.presentation = presentation;
		this.name = name;
		this.code = code;
		// Applies the current setting once; the null source keeps this first pass from firing a
		// change event.
		contentChanged(null);
	}

	/**
	 * The tree type has changed.
	 */
	public void contentChanged(Configuration.Element source) {
		// A missing setting counts as false, so the name is the title and the code is the info.
		if (Home.getGlobalConfiguration().getBoolean("application.navigator.code-priority", false)) {
			presentation.setTitle(code);
			presentation.setInfo(name);
		} else {
			presentation.setTitle(name);
			presentation.setInfo(code);
		}
		// Only a real configuration change makes the presentation notify its listeners; the
		// constructor's call passes null.
		if (source != null) {
			presentation.fireAllObjectsChanged();
		}
	}

	/**
	 * Child changes are ignored.
	 */
	public void childAdded(Configuration.Element parent, Configuration.Element child) { }
	public void childRemoved(Configuration.Element parent, Configuration.Element child) { }

	/**
	 * Installs the code priority manager.
	 */
	public static void install(DefaultPresentation<OmeaObjectId> presentation, ObjectFunctionModel<OmeaObjectId, String> name, ObjectFunctionModel<OmeaObjectId, String> code) {
		// Listens to this single key only; the constructor has already applied its current value.
		Home.getGlobalConfiguration().addSettingsListener("application.navigator.code-priority", new CodePriorityManager(presentation, name, code));
	}

}
