// Stand-in for the host program's class com.mathworks.util.StringUtils: string helpers.
package com.mathworks.util;

public class StringUtils {
    // Doubles each single quote, for a quoted MATLAB string.
    public static String quoteSingleQuotes(String s) {
        return s.replace("'", "''");
    }

    public static int indexOf(String text, String sub, int from, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.indexOf(sub, from);
        }
        for (int i = Math.max(from, 0); i + sub.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, sub, 0, sub.length())) {
                return i;
            }
        }
        return -1;
    }

    // Replaces every occurrence of find, as plain text.
    public static String replaceAllStrings(String src, String find, String repl) {
        return src.replace(find, repl);
    }
}
