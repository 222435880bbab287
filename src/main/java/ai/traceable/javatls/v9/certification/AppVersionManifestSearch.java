/*
 * Reads an app version from a main-section manifest attribute of a jar below a home directory.
 * populateConfig sets the jar's relative path and the attribute name, and getVersion opens the jar
 * as a stream, takes its manifest and returns that attribute's value. A missing setting, a missing
 * jar, a jar with no manifest, an absent attribute or any thrown error all give an empty string.
 */
package ai.traceable.javatls.v9.certification;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

class AppVersionManifestSearch implements VersionSearch {
    public String fileLocation;
    public String property;

    @Override
    public String getVersion(String dirPath) {
        try {
            if (fileLocation == null || fileLocation.isEmpty()) {
                return "";
            }
            if (property == null || property.isEmpty()) {
                return "";
            }

            File jarWithManifest = new File(dirPath + "/" + fileLocation );
            InputStream inputStream = new FileInputStream(jarWithManifest);
            try {
                JarInputStream jarInputStream = new JarInputStream(inputStream);
                try {
                    // getManifest is null when the jar stream does not begin with a manifest, and
                    // that case falls through to an empty result.
                    Manifest manifest = jarInputStream.getManifest();
                    if (manifest != null) {
                        Attributes mainAttribs = manifest.getMainAttributes();
                        // The lookup is by attribute name, for example Implementation-Version; a
                        // name that is not a legal attribute name throws, and the catch below
                        // turns that into an empty string.
                        String version = mainAttribs.getValue(property);
                        if (version != null) {
                            return version;
                        }
                    }
                } finally {
                    jarInputStream.close();
                }
            } finally {
                inputStream.close();
            }
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    public void populateConfig(String key, String value) {
        if (key.equals("file_location")) {
            fileLocation = value;
        } else if (key.equals("property")) {
            property = value;
        } else {
            System.out.println("invalid key for manifest search config: " + key);
        }
    }
}
