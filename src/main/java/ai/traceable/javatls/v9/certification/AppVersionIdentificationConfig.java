/*
 * Names the system property that gives the home directory, and the search that reads the version.
 */
package ai.traceable.javatls.v9.certification;

class AppVersionIdentificationConfig {
    public String homeDirectoryArg;
    public VersionSearch versionSearch;
}
