/*
 * Builds the shared palio.versioner model once, at class load: a versions pool with a name, and a
 * files pool whose rows carry a creation date and two references into versions.
 */
package palio.services.versioner;

import java.util.Date;

import torn.omea.framework.core.OmeaMetaData;

/**
 * The versioner's data model: versions and the version files made from them.
 */
public class VersionerMetaData extends OmeaMetaData {

	private static final VersionerMetaData instance = new VersionerMetaData();

	private VersionerMetaData() {
		super("palio.versioner");

		addSimplePool("versions", Long.class).attribute("name", String.class, false);

		addSimplePool("files", Long.class).attribute("create-date", Date.class, false)
			.reference("version", "versions").reference("diff-version", "versions");
	}

	public static VersionerMetaData getInstance() {
		return instance;
	}
}
