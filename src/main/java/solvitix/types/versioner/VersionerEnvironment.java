package solvitix.types.versioner;

import solvitix.project.Session;

import palio.application.session.OmeaEnvironment;
import palio.services.versioner.VersionerMetaData;

/*
 * The versioner's data ("versions" and "files") on a service of the session: "palio.versioner-sql",
 * or the read-only "palio.versioner-source-sql" whose files are executed and downloaded as sources.
 */
public class VersionerEnvironment extends OmeaEnvironment<VersionerType, Session> {

	private final boolean readonly;

	public VersionerEnvironment(String service, Session session, boolean readonly) {
		super(VersionerMetaData.getInstance(), service, session);
		this.readonly = readonly;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public final VersionFiles files = new VersionFiles(this);
}
