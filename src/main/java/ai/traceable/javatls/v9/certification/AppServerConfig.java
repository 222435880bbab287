/*
 * Holds one app server slot: vendor name, accepted versions and identification settings.
 */
package ai.traceable.javatls.v9.certification;

class AppServerConfig {
    public String vendor;
    public String[] supportedVersions;
    public AppServerIdentificationConfig identificationConfig;
}
