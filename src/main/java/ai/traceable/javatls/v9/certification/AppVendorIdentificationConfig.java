/*
 * Holds the class name that identifies a vendor and its match mode.
 */
package ai.traceable.javatls.v9.certification;

class AppVendorIdentificationConfig {
    public String classId;
    public boolean exactMatch;
    public String commandLineArg;
}
