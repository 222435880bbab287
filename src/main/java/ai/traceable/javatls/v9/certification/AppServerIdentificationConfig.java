/*
 * Groups the vendor and version identification settings of one app server; the constructor creates
 * both parts, so neither starts out null.
 */
package ai.traceable.javatls.v9.certification;

class AppServerIdentificationConfig {
    public AppVendorIdentificationConfig appVendorIdentificationConfig;
    public AppVersionIdentificationConfig appVersionIdentificationConfig;

    public AppServerIdentificationConfig() {
        appVendorIdentificationConfig = new AppVendorIdentificationConfig();
        appVersionIdentificationConfig = new AppVersionIdentificationConfig();
    }
}
