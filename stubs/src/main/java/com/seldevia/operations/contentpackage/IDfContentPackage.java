// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations.contentpackage;

/**
 * Files prepared by a caller for an import operation: one item per file.
 */
public interface IDfContentPackage {
    int getItemCount();

    /** The file path of the item, or null when the item has no file. */
    String getItemFilePath(int index);
}
