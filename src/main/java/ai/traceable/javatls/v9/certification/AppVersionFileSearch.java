/*
 * Reads an app version from a plain text file below a home directory. populateConfig sets the
 * relative path and the regex one key at a time, and getVersion then scans the file line by line
 * and returns the first capture group of the first matching line. A missing setting, an unreadable
 * file or any thrown error gives an empty string, which the version check treats as no match.
 */
package ai.traceable.javatls.v9.certification;

import java.io.File;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AppVersionFileSearch implements VersionSearch {
    public String fileLocation;
    public Pattern regex;

    @Override
    public String getVersion(String dirPath) {
        try {
            if (fileLocation == null || fileLocation.isEmpty()) {
                return "";
            }
            if (regex == null) {
                return "";
            }
            File f = new File(dirPath + "/" + fileLocation);
            // Tokens are split on newline only, so a file with CRLF endings leaves a trailing
            // carriage return on each line the regex sees.
            Scanner s = new Scanner(f).useDelimiter("\n");
            try {
                while (s.hasNext()) {
                    String l = s.next();
                    Matcher matcher = regex.matcher(l);
                    if (matcher.find()) {
                        // The first matching line decides the result: the pattern must have
                        // exactly one capture group, otherwise the result is empty even though a
                        // line matched.
                        if (matcher.groupCount() == 1) {
                            return matcher.group(1);
                        }
                        return "";
                    }
                }
            } finally {
                s.close();
            }
        } catch (Throwable e) {
           return "";
        }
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
        } else {
            System.out.println("invalid key for file search config: " + key);
        }
    }
}
