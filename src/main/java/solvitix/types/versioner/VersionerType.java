package solvitix.types.versioner;

import solvitix.types.EnvironmentType;

/*
 * A type module of the versioner environment: the pool with the same id and how its objects are shown.
 */
public abstract class VersionerType extends EnvironmentType<VersionerEnvironment> {

	public VersionerType(VersionerEnvironment environment, String type) {
		super(environment, type);
		environment.registerType(type, this);
	}
}
