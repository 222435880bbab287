/*
 * Decides whether the running JVM and app server are certified, using a Properties file that lists
 * accepted JVMs and app servers. parseConfig matches each property key against anchored patterns
 * and fills numbered slots in two fixed arrays, building the nested identification and
 * version-search objects on demand. isCertified then checks the JVM vendor and major.minor version
 * against the JVM slots. After that it looks for an app server slot whose marker class is loaded
 * and whose version, read by its search from a home directory, matches. parseConfig must run
 * first, because empty arrays certify nothing.
 */
package ai.traceable.javatls.v9.certification;

import ai.traceable.javatls.v9.util.LoadedClasses;
import ai.traceable.javatls.v9.util.TraceableLog;

import java.lang.instrument.Instrumentation;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Certification {
    /**
     * Slot counts bound the indices to 0-9 for JVMs and 0-99 for app servers; keys with higher
     * indices are dropped without a message.
     */
    private final int MAX_SUPPORTED_JVMS = 10;
    private final int MAX_SUPPORTED_APP_SERVERS = 100;

    /**
     * Sparse arrays indexed by the number in the property key; slots that no key fills stay null
     * and are skipped during checks.
     */
    private JVMConfig[] jvms;
    private AppServerConfig[] appServers;

    /**
     * The key patterns are anchored, so only whole keys match; for example
     * "jvms.2.supported_versions" gives index group "2" and field group "supported_versions".
     */
    private final String jvmRegexMatcher = "^jvms\\.(\\d+)\\.(vendor|supported_versions)$";
    private final String appServerVendorVersionMatcher = "^app_servers\\.(\\d+)\\.(vendor|supported_versions)$";
    private final String appServerVendorIdentificationMatcher = "^app_servers\\.(\\d+)\\.identification\\.vendor\\.(class|exact_match)$";
    private final String appServerVersionIdentificationHomeDirectoryMatcher = "^app_servers\\.(\\d+)\\.identification\\.version\\.home_directory_arg$";
    /**
     * For example "app_servers.3.identification.version.zip_search.unzipped_file_location" gives
     * index 3, type "zip_search" and subkey "unzipped_file_location"; any subkey is accepted with
     * any type here, and the search object prints a message for the ones it does not know.
     */
    private final String appServerVersionIdentificationMatcher = "^app_servers\\.(\\d+)\\.identification\\.version\\.(manifest_search|file_search|zip_search)\\.(file_location|regex|property|unzipped_file_location)$";

    /**
     * Takes major and minor from java.version: "1.8.0_292" gives "1.8", "17.0.1" gives "17.0"; a
     * bare "17", as a general-availability release reports it, gives "17.0".
     */
    private final String majorMinorVersionMatcher = "^(\\d+)(?:\\.(\\d+))?.*$";
    private Pattern versionPattern;

    private Pattern jvmRegexPattern = Pattern.compile(jvmRegexMatcher);
    private Pattern appServerVendorVersionPattern = Pattern.compile(appServerVendorVersionMatcher);
    private Pattern appServerVendorIdentificationPattern = Pattern.compile(appServerVendorIdentificationMatcher);
    private Pattern appServerVersionIdentificationHomeDirectoryPattern = Pattern.compile(appServerVersionIdentificationHomeDirectoryMatcher);
    private Pattern appServerVersionIdentificationPattern = Pattern.compile(appServerVersionIdentificationMatcher);

    public Certification() {
        versionPattern = Pattern.compile(majorMinorVersionMatcher);
        jvms = new JVMConfig[MAX_SUPPORTED_JVMS];
        appServers = new AppServerConfig[MAX_SUPPORTED_APP_SERVERS];
    }

    /**
     * Both checks must pass. The JVM check runs first and the app server check only after it, and
     * each failure is logged with its reason before false is returned.
     */
    public boolean isCertified(Instrumentation instrumentation) {
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");

        if (!isJvmSupported(vendor, version)) {
            TraceableLog.getLogInstance().log("java version is not supported for instrumentation, vendor: " + vendor + ", version: " + version);
            return false;
        }

        if (!isSupportedAppServer(instrumentation)) {
            TraceableLog.getLogInstance().log("app server is not supported for instrumentation");
            return false;
        }

        return true;
    }

    /**
     * The field name is either "vendor" or "supported_versions", because the key pattern allows
     * only those two, so the else branch handles the versions list.
     */
    private void parseAndPopulateCertifiedJavaConfig(int index, String key, String value) {
        if (index >= MAX_SUPPORTED_JVMS) {
            return;
        }

        if (jvms[index] == null) {
            jvms[index] = new JVMConfig();
        }

        if (key.equals("vendor")) {
            jvms[index].vendor = value;
        } else {
            // Entries are not trimmed: "1.8,11.0" gives ["1.8", "11.0"], but "1.8, 11.0" keeps a
            // leading space on the second entry.
            jvms[index].supportedVersions = value.split(",");
        }
    }

    /**
     * Same slot rules as the JVM variant, applied to the app server array.
     */
    private void parseAndPopulateCertifiedVendorConfig(int index, String key, String value) {
        if (index >= MAX_SUPPORTED_APP_SERVERS) {
            return;
        }

        if (appServers[index] == null) {
            appServers[index] = new AppServerConfig();
        }

        if (key.equals("vendor")) {
            appServers[index].vendor = value;
        } else {
            appServers[index].supportedVersions = value.split(",");
        }
    }

    /**
     * Creates the slot and its identification object if needed, so keys can arrive in any order.
     */
    private void parseAndPopulateAppVendorIdentificationConfig(int index, String key, String value) {
        if (index >= MAX_SUPPORTED_APP_SERVERS) {
            return;
        }

        if (appServers[index] == null) {
            appServers[index] = new AppServerConfig();
        }

        if (appServers[index].identificationConfig == null) {
            appServers[index].identificationConfig = new AppServerIdentificationConfig();
        }

        if (key.equals("class")) {
            appServers[index].identificationConfig.appVendorIdentificationConfig.classId = value;
        } else if (key.equals("exact_match")) {
            // Only the exact lowercase string "true" enables exact matching; any other value turns
            // it off.
            if (value.equals("true")) {
                appServers[index].identificationConfig.appVendorIdentificationConfig.exactMatch = true;
            } else {
                appServers[index].identificationConfig.appVendorIdentificationConfig.exactMatch = false;
            }
        }
    }

    /**
     * Stores the name of the system property that will hold the app server's home directory, not
     * the directory itself.
     */
    private void parseAndPopulateAppVendorHomeDirectoryConfig(int index, String value) {
        if (index >= MAX_SUPPORTED_APP_SERVERS) {
            return;
        }

        if (appServers[index] == null) {
            appServers[index] = new AppServerConfig();
        }

        if (appServers[index].identificationConfig == null) {
            appServers[index].identificationConfig = new AppServerIdentificationConfig();
        }

        appServers[index].identificationConfig.appVersionIdentificationConfig.homeDirectoryArg = value;
    }

    /**
     * Each slot allows a single search type. The first type key seen creates the search object,
     * and later keys of the same type add settings to it. A key naming a different type is
     * reported and dropped, so one slot cannot mix, say, zip_search and file_search settings.
     */
    private void parseAndPopulateAppVersionIdentificationConfig(int index, String key, String subKey, String value) {
        if (index >= MAX_SUPPORTED_APP_SERVERS) {
            return;
        }

        if (appServers[index] == null) {
            appServers[index] = new AppServerConfig();
        }

        if(appServers[index].identificationConfig == null) {
            appServers[index].identificationConfig = new AppServerIdentificationConfig();
        }

        VersionSearch appVersionSearch = appServers[index].identificationConfig.appVersionIdentificationConfig.versionSearch;
        if (key.equals("file_search")) {
            if (appVersionSearch == null) {
                appVersionSearch = new AppVersionFileSearch();
            } else if (!(appVersionSearch instanceof AppVersionFileSearch)) {
                System.out.println("app_server config at index " + index + " has duplicate entries for app version identification");
                return;
            }
        } else if (key.equals("manifest_search")) {
            if (appVersionSearch == null) {
                appVersionSearch = new AppVersionManifestSearch();
            } else if (!(appVersionSearch instanceof AppVersionManifestSearch)) {
                System.out.println("app_server config at index " + index + " has duplicate entries for app version identification");
                return;
            }

        } else if (key.equals("zip_search")) {
            if (appVersionSearch == null) {
                appVersionSearch = new AppVersionZipSearch();
            } else if (!(appVersionSearch instanceof AppVersionZipSearch)) {
                System.out.println("app_server config at index " + index + " has duplicate entries for app version identification");
                return;
            }
        } else {
            System.out.println("app_server config at index " + index + "has unknown config for app version identification");
        }

        // Assignment back into the slot is needed because a newly created search exists only in
        // the local variable until this point.
        appVersionSearch.populateConfig(subKey, value);
        appServers[index].identificationConfig.appVersionIdentificationConfig.versionSearch = appVersionSearch;
    }

    /**
     * Keys that match no pattern are ignored silently, and a failure in one key is printed and
     * does not stop the others.
     */
    public void parseConfig(Properties props) {
        // propertyNames follows hash order, not file order, so it is the key that happens to come
        // first that fixes a slot's search type when conflicting types are configured.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String value =  props.getProperty(key);
            if (value == null) {
                continue;
            }

            Matcher matcher = jvmRegexPattern.matcher(key);
            if (matcher.find()) {
                // we have a java vendor configuration
                try {
                    // The index pattern allows any digits, so an index too large for int throws
                    // NumberFormatException here, which the catch prints.
                    int index = Integer.parseInt(matcher.group(1));
                    parseAndPopulateCertifiedJavaConfig(index, matcher.group(2), value);
                } catch (Throwable te) {
                    System.out.println("invalid jvm config: " + te.getMessage());
                }
                continue;
            }

            matcher = appServerVendorVersionPattern.matcher(key);
            if (matcher.find()) {
                // we have a APP server vendor version configuration
                try {
                    int index = Integer.parseInt(matcher.group(1));
                    parseAndPopulateCertifiedVendorConfig(index, matcher.group(2), value);
                } catch (Throwable te) {
                    System.out.println("invalid app vendor version config: " + te.getMessage());
                }
                continue;
            }

            matcher = appServerVendorIdentificationPattern.matcher(key);
            if (matcher.find()) {
                // we have a APP server vendor identification configuration
                try {
                    int index = Integer.parseInt(matcher.group(1));
                    parseAndPopulateAppVendorIdentificationConfig(index, matcher.group(2), value);
                } catch (Throwable te) {
                    System.out.println("invalid app vendor identification config: " + te.getMessage());
                }
                continue;
            }

            matcher = appServerVersionIdentificationHomeDirectoryPattern.matcher(key);
            if (matcher.find()) {
                // we have a APP server home dir config
                try {
                    int index = Integer.parseInt(matcher.group(1));
                    parseAndPopulateAppVendorHomeDirectoryConfig(index, value);
                } catch (Throwable te) {
                    System.out.println("invalid app vendor home directory config: " + te.getMessage());
                }
                continue;
            }

            matcher = appServerVersionIdentificationPattern.matcher(key);
            if (matcher.find()) {
                // we have a APP server version identification configuration
                try {
                    int index = Integer.parseInt(matcher.group(1));
                    parseAndPopulateAppVersionIdentificationConfig(index, matcher.group(2), matcher.group(3), value);
                } catch (Throwable te) {
                    System.out.println("invalid app vendor version config: " + te.getMessage());
                }
            }
        }
    }

    /**
     * Reduces java.version to major.minor and accepts it when a slot with the same vendor lists a
     * matching version; for example "1.8.0_292" becomes "1.8" and a bare "17" becomes "17.0".
     */
    private boolean isJvmSupported(String vendor, String version) {
        Matcher matcher = versionPattern.matcher(version);
        if (!matcher.find()) {
            return false;
        }

        String major =  matcher.group(1);
        String minor = matcher.group(2) == null ? "0" : matcher.group(2);

        for (JVMConfig jvmConfig : jvms) {
            if (jvmConfig == null) {
                continue;
            }
            // Vendor comparison is exact and case-sensitive against java.vendor, and several slots
            // may share one vendor; each is tried in turn.
            if (jvmConfig.vendor != null && jvmConfig.vendor.equals(vendor)) {
                if (jvmConfig.supportedVersions == null) {
                    continue;
                }
                if (isVersionMatched(major + "." + minor, jvmConfig.supportedVersions)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for the first complete slot whose marker class is loaded and whose version,
     * found by its search, matches one of its supported versions. Incomplete slots and slots whose
     * class is not loaded are skipped.
     */
    private boolean isSupportedAppServer(Instrumentation inst) {
        for (AppServerConfig appServerConfig : appServers) {
            if (appServerConfig == null) {
                continue;
            }
            // Every field the check below depends on must be set; any gap skips the slot.
            if (appServerConfig.vendor == null) {
                continue;
            }
            if (appServerConfig.identificationConfig == null) {
                continue;
            }

            if (appServerConfig.supportedVersions == null) {
                continue;
            }

            if (appServerConfig.identificationConfig.appVersionIdentificationConfig == null) {
                continue;
            }

            if (appServerConfig.identificationConfig.appVendorIdentificationConfig == null) {
                continue;
            }

            if (appServerConfig.identificationConfig.appVendorIdentificationConfig.classId == null) {
                continue;
            }

            if (appServerConfig.identificationConfig.appVersionIdentificationConfig.versionSearch == null) {
                continue;
            }

            // Class presence, as LoadedClasses reports it with the configured exact-match mode, is
            // what identifies the vendor.
            if (LoadedClasses.isClassLoaded(inst,
                    appServerConfig.identificationConfig.appVendorIdentificationConfig.classId,
                    appServerConfig.identificationConfig.appVendorIdentificationConfig.exactMatch)) {
                TraceableLog.getLogInstance().log("vendor matched " + appServerConfig.vendor);
                // Without a home directory argument, searches resolve their relative paths against
                // the filesystem root.
                String homeDir = "/";
                String homeDirArg = appServerConfig.identificationConfig.appVersionIdentificationConfig.homeDirectoryArg;
                if (homeDirArg != null && !homeDirArg.isEmpty()) {
                    String homeDirVal = System.getProperty(homeDirArg);
                    if (homeDirVal == null) {
                        System.out.println("property not found: " + homeDirArg);
                        // The argument was configured but the system property is absent, so this
                        // slot cannot locate its files and the next slot is tried.
                        continue;
                    }
                    homeDir = homeDirVal;
                }

                // An empty version from a failed search never matches, so the loop moves on to the
                // next slot.
                String version = appServerConfig.identificationConfig.appVersionIdentificationConfig.versionSearch.getVersion(homeDir);
                TraceableLog.getLogInstance().log("version found " + version);
                if (isVersionMatched(version, appServerConfig.supportedVersions)) {
                    TraceableLog.getLogInstance().log("app is certified");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matching is by equality or prefix; for example "9.0.41" against ["8.5", "9.0"] matches on
     * "9.0". An empty version always fails.
     */
    private boolean isVersionMatched(String version, String[] versions) {
        if (version.isEmpty()) {
            return false;
        }
        for (String ver: versions) {
            if (ver.equals(version) || version.startsWith(ver)) {
                return true;
            }
        }

        return false;
    }
}
