// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations.contentpackage;

import java.util.ArrayList;
import java.util.List;

/**
 * A content package built item by item.
 */
public class DfContentPackage implements IDfContentPackage {
    private final List<String> m_filePaths = new ArrayList<String>();

    public DfContentPackage() {
    }

    /** Adds an item for the file (null: an item without a file). */
    public void addItem(String filePath) {
        m_filePaths.add(filePath);
    }

    @Override
    public int getItemCount() {
        return m_filePaths.size();
    }

    @Override
    public String getItemFilePath(int index) {
        return m_filePaths.get(index);
    }
}
