/*
 * Accepts an scid search only if, with spaces removed, it is non-empty and has no * or ? wildcard.
 * So "  " and "ab*" are rejected.
 */
package de.brametor.mailarchive.rest.utils;

public class ScidUtils {

    public static boolean isScidQueryValid(String scidSearch) {

        String scidQuery = scidSearch.replaceAll(" ", "");

        if (!scidQuery.equals("") && !scidQuery.contains("*") && !scidQuery.contains("?")) {
            return true;
        } else {
            return false;
        }
    }

}
