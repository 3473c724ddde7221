// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations.impl;

import java.io.File;

/**
 * Helpers of the operations.
 */
public final class DfOpUtils {
    private DfOpUtils() {
    }

    /**
     * The path itself when no file exists there, else the first of name(1).ext, name(2).ext, ...
     * in the same directory that does not exist.
     */
    public static String getUniquePath(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return filePath;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File candidate;
        int counter = 1;
        do {
            candidate = new File(file.getParentFile(), base + "(" + counter + ")" + extension);
            counter++;
        } while (candidate.exists());
        return candidate.getPath();
    }
}
