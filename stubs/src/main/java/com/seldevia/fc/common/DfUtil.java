// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

/**
 * Helpers for DQL text.
 */
public final class DfUtil {
    private DfUtil() {
    }

    /** The text with every single quote doubled, to be placed between single quotes in DQL. */
    public static String escapeQuotedString(String s) {
        return s == null ? null : s.replace("'", "''");
    }
}
