/*
 * Appends a suffix, adding a leading dot if needed, unless the name already ends with it ignoring
 * case. So ("Mail.EML","eml") is unchanged, while ("mail","pdf") becomes "mail.pdf".
 */
package de.brametor.mailarchive.rest.utils;

public class FilenameSuffixChecker {

    public static String ensureSuffix(String filename, String suffix) {

        if (!suffix.startsWith(".")) {
            suffix = "." + suffix;
        }
        if (filename.toLowerCase().endsWith(suffix.toLowerCase())) {
            return filename;
        } else {
            return filename + suffix;
        }
    }

}
