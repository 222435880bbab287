/*
 * A version search is filled key by key, then reads a version under a directory.
 */
package ai.traceable.javatls.v9.certification;

interface VersionSearch {
    String getVersion(String dirPath);
    void populateConfig(String key, String value);
}
