/*
 * Reads an app version from a text entry inside a zip archive below a home directory.
 * populateConfig sets three values: the archive path, the entry name and the regex. getVersion
 * walks the archive's entries until one has exactly the configured name, reads that entry line by
 * line, and returns the first capture group of the first matching line. If any setting is missing,
 * no entry has the name, no line matches, the pattern does not have exactly one group, or anything
 * throws, the result is an empty string. The archive, the entry stream and the reader are closed
 * in finally blocks on every return path.
 */
package ai.traceable.javatls.v9.certification;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AppVersionZipSearch implements VersionSearch {
    public String fileLocation;
    public String unzippedFileLocation;
    public Pattern regex;

    @Override
    public String getVersion(String dirPath) {
        try {
            if (fileLocation == null || fileLocation.isEmpty()) {
                return "";
            }
            if (unzippedFileLocation == null || unzippedFileLocation.isEmpty()) {
                return "";
            }
            if (regex == null) {
                return "";
            }
            // The path is the home directory joined to fileLocation; a missing or non-zip file
            // throws here and yields an empty string.
            ZipFile zipFile = new ZipFile(dirPath + "/" + fileLocation);
            try {
                for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries(); zipEntries.hasMoreElements();) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    // The entry name must equal unzippedFileLocation in full, folder prefix
                    // included; zip entry names use forward slashes, for example
                    // "lib/version.txt".
                    if (zipEntry.getName().equals(unzippedFileLocation)) {
                        InputStream stream = zipFile.getInputStream(zipEntry);
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                            try {
                                while (br.ready()) {
                                    String l = br.readLine();
                                    Matcher matcher = regex.matcher(l);
                                    if (matcher.find()) {
                                        // As in the file search, a match with a group count other
                                        // than one ends the search with an empty string.
                                        if (matcher.groupCount() == 1) {
                                            return matcher.group(1);
                                        }
                                        return "";
                                    }
                                }
                            } finally {
                                br.close();
                            }
                        } finally {
                            stream.close();
                        }
                        // Only the first entry with the configured name is read; if none of its
                        // lines match, the search ends here and does not scan later entries.
                        return "";
                    }
                }
            } finally {
                zipFile.close();
            }
        } catch (Throwable e) {
            return "";
        }
        // Reached when no entry in the archive has the configured name.
        return "";
    }

    @Override
    public void populateConfig(String key, String value) {
        if (key.equals("file_location")) {
            fileLocation = value;
        } else if (key.equals("regex")) {
            try {
                // An invalid pattern leaves regex unset, so getVersion later returns an empty
                // string.
                regex = Pattern.compile(value);
            } catch (Throwable e) {
                System.out.println("error in compiling regex: " + value);
            }
        } else if (key.equals("unzipped_file_location")) {
            unzippedFileLocation = value;
        } else {
            System.out.println("invalid key for zip search config: " + key);
        }
    }
}
