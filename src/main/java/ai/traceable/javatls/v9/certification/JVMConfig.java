/*
 * One JVM slot: the java.vendor value and its accepted major.minor versions.
 */
package ai.traceable.javatls.v9.certification;

class JVMConfig {
    public String vendor;
    public String[] supportedVersions;
}
