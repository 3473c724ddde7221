// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.impl.util;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
