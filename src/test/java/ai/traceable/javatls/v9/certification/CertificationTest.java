/*
 * Exercises Certification through parseConfig and isCertified, with a mocked Instrumentation that
 * reports only String and this test class as loaded, and a temporary directory as the app server's
 * home, published through a system property. Each test starts from a baseline config that
 * certifies, changes one or two keys and checks the verdict. Configs are built in an
 * OrderedProperties, so the order in which keys are first set decides which version search is
 * enumerated first.
 */
package ai.traceable.javatls.v9.certification;

import ai.traceable.javatls.v9.Agent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CertificationTest {
    /**
     * The config's home_directory_arg names this property; its value is the temporary home.
     */
    private static final String HOME_PROPERTY = "certification.test.home";
    /**
     * Key prefixes for app server 0's text-file and zip-entry version searches.
     */
    private static final String FILE_SEARCH = "app_servers.0.identification.version.file_search.";
    private static final String ZIP_SEARCH = "app_servers.0.identification.version.zip_search.";

    @TempDir
    Path home;

    @BeforeEach
    void setHome() {
        // Set before every test and cleared after, so no test sees another's directory.
        System.setProperty(HOME_PROPERTY, home.toString());
    }

    @AfterEach
    void clearHome() {
        System.clearProperty(HOME_PROPERTY);
    }

    /**
     * Certifies the running JVM's vendor and major.minor version, and app server 0, found by this
     * test's class, at version 9.0 under the directory named by HOME_PROPERTY.
     */
    private Properties config(String... keysAndValues) {
        Properties props = new OrderedProperties();
        props.setProperty("jvms.0.vendor", System.getProperty("java.vendor"));
        // Keeps major.minor: "17.0.2" becomes "17.0" and "1.8.0_292" becomes "1.8"; a value with
        // no dot, such as "17", does not match and stays whole.
        props.setProperty("jvms.0.supported_versions", System.getProperty("java.version").replaceFirst("^(\\d+\\.\\d+).*$", "$1"));
        props.setProperty("app_servers.0.vendor", "Example Server");
        props.setProperty("app_servers.0.supported_versions", "9.0");
        // Matches because the mocked Instrumentation lists this class.
        props.setProperty("app_servers.0.identification.vendor.class", CertificationTest.class.getName());
        props.setProperty("app_servers.0.identification.version.home_directory_arg", HOME_PROPERTY);
        // Overrides are set after the defaults, so they replace them while each key keeps its
        // first position in the order.
        setAll(props, keysAndValues);
        return props;
    }

    private static void setAll(Properties props, String... keysAndValues) {
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    private Properties fileSearchConfig(String regex, String... keysAndValues) throws IOException {
        // The regex "version: (\S+)" captures "9.0.41" here, which the tests expect to pass under
        // supported version 9.0 and fail under 10.
        Files.write(home.resolve("server.info"), "Server name: Example\nServer version: 9.0.41\n".getBytes(StandardCharsets.UTF_8));
        Properties props = config(keysAndValues);
        // Given relative to the home directory.
        props.setProperty(FILE_SEARCH + "file_location", "server.info");
        props.setProperty(FILE_SEARCH + "regex", regex);
        return props;
    }

    /**
     * Writes server.zip under the home directory and gives the keys that search its entry with regex.
     */
    private String[] zipSearch(String regex) throws IOException {
        // The zip is closed before the keys are returned, so the file is complete when searched.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("server.zip")))) {
            zip.putNextEntry(new ZipEntry("lib/version.properties"));
            zip.write("name=Example\nversion=9.0.41\n".getBytes(StandardCharsets.UTF_8));
        }
        return new String[] {
                ZIP_SEARCH + "file_location", "server.zip",
                ZIP_SEARCH + "unzipped_file_location", "lib/version.properties",
                ZIP_SEARCH + "regex", regex};
    }

    private static Instrumentation instrumentation() {
        Instrumentation instrumentation = mock(Instrumentation.class);
        // String is present so that a class that is loaded but not the server's is seen too.
        when(instrumentation.getAllLoadedClasses()).thenReturn(new Class<?>[] {String.class, CertificationTest.class});
        return instrumentation;
    }

    private boolean certified(Properties props) {
        // A fresh Certification for each verdict, so no parsed state carries over between checks.
        Certification certification = new Certification();
        certification.parseConfig(props);
        return certification.isCertified(instrumentation());
    }

    private void assertCertifiedOnlyWhenListed(Properties props) {
        assertTrue(certified(props));
        // Changing only the supported versions must flip the verdict, which shows the found
        // version was compared and not ignored.
        props.setProperty("app_servers.0.supported_versions", "10");
        assertFalse(certified(props));
    }

    @Test
    void agentmainCertifiesFromTheConfigFileItIsGiven() throws IOException {
        Path config = home.resolve("certification.properties");
        try (OutputStream out = Files.newOutputStream(config)) {
            // Agent loads this file into a plain Properties, so key order is not kept; only one
            // search kind is set here.
            fileSearchConfig("version: (\\S+)").store(out, null);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The verdict is printed through TraceableLog to System.out, so output is captured here
        // and restored in the finally block even if agentmain throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Agent.agentmain(config.toString(), instrumentation());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("app is certified"), printed.toString());
    }

    @Test
    void jvmIsRejectedWhenItsVendorOrVersionIsNotListed() throws IOException {
        // One JVM key changed at a time: an unlisted vendor, then an unlisted version.
        assertFalse(certified(fileSearchConfig("version: (\\S+)", "jvms.0.vendor", "Other Vendor")));
        assertFalse(certified(fileSearchConfig("version: (\\S+)", "jvms.0.supported_versions", "0.1")));
    }

    @Test
    void jvmReportingOnlyItsMajorVersionIsTakenAsMinorZero() throws IOException {
        String version = System.getProperty("java.version");
        // "17" has no dot, so config leaves it whole; the test expects it to pass when "17.0" is
        // listed, and restores the real value afterwards.
        System.setProperty("java.version", "17");
        try {
            assertTrue(certified(fileSearchConfig("version: (\\S+)", "jvms.0.supported_versions", "17.0")));
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test
    void appServerIsIdentifiedByItsClassExactlyAndByPrefix() throws IOException {
        String exactMatch = "app_servers.0.identification.vendor.exact_match";
        String prefix = "ai.traceable.javatls.v9.certification.";
        // Full class name with exact matching; then the package prefix, which matches this class
        // only without exact matching.
        assertTrue(certified(fileSearchConfig("version: (\\S+)", exactMatch, "true")));
        assertTrue(certified(fileSearchConfig("version: (\\S+)", "app_servers.0.identification.vendor.class", prefix)));
        assertFalse(certified(fileSearchConfig("version: (\\S+)", "app_servers.0.identification.vendor.class", prefix, exactMatch, "true")));
    }

    @Test
    void versionFromTextFile() throws IOException {
        assertCertifiedOnlyWhenListed(fileSearchConfig("version: (\\S+)"));
    }

    @Test
    void versionFromJarManifest() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "9.0.41");
        // Closing the stream writes the jar, which holds only the manifest whose
        // Implementation-Version is 9.0.41.
        new JarOutputStream(Files.newOutputStream(home.resolve("server.jar")), manifest).close();
        assertCertifiedOnlyWhenListed(config(
                "app_servers.0.identification.version.manifest_search.file_location", "server.jar",
                "app_servers.0.identification.version.manifest_search.property", "Implementation-Version"));
    }

    @Test
    void versionFromEntryInsideZip() throws IOException {
        assertCertifiedOnlyWhenListed(config(zipSearch("version=(.*)")));
    }

    @Test
    void firstSearchKindAtAnIndexWins() throws IOException {
        // "name=(.*)" captures "Example", which is not a listed version, so a verdict that used
        // this search would fail.
        String[] zipFindingOtherVersion = zipSearch("name=(.*)");
        Properties fileFirst = fileSearchConfig("version: (\\S+)");
        // Zip keys are set after the file keys, so the file search comes first and certifies; in
        // the next line they go in as overrides before the file keys are added, so the zip search
        // comes first and fails.
        setAll(fileFirst, zipFindingOtherVersion);
        assertTrue(certified(fileFirst));
        assertFalse(certified(fileSearchConfig("version: (\\S+)", zipFindingOtherVersion)));
    }

    @Test
    void regexWithoutExactlyOneGroupFindsNothing() throws IOException {
        // No capture group, then two groups: neither yields a version.
        assertFalse(certified(fileSearchConfig("version: \\S+")));
        assertFalse(certified(config(zipSearch("(version)=(.*)"))));
    }

    @Test
    void unsetHomeDirectoryPropertySkipsTheEntryRatherThanSearchingFromRoot() throws IOException {
        // The home path without its leading separator, e.g. "/tmp/junit1" gives
        // "tmp/junit1/server.info".
        String fromRoot = home.toAbsolutePath().toString().substring(1) + "/server.info";
        Properties props = fileSearchConfig("version: (\\S+)", "app_servers.0.identification.version.home_directory_arg", "");
        props.setProperty(FILE_SEARCH + "file_location", fromRoot);
        // An empty home_directory_arg is expected to find the file from that path.
        assertTrue(certified(props));
        props.setProperty("app_servers.0.identification.version.home_directory_arg", "certification.test.unset");
        // A property name with no value set makes this server's entry fail.
        assertFalse(certified(props));
    }

    /**
     * Hands its names to parseConfig in the order they were first set, so that which search kind
     * comes first is up to the test.
     */
    private static class OrderedProperties extends Properties {
        /**
         * Keys in the order first set; a repeated key keeps its first position.
         */
        private final List<String> names = new ArrayList<>();

        @Override
        public synchronized Object setProperty(String key, String value) {
            if (!names.contains(key)) {
                names.add(key);
            }
            return super.setProperty(key, value);
        }

        @Override
        public Enumeration<?> propertyNames() {
            // Only propertyNames is ordered; the other key views keep the Hashtable's order.
            return Collections.enumeration(names);
        }
    }
}
