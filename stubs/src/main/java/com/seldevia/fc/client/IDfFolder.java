// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A folder or cabinet.
 */
public interface IDfFolder extends IDfSysObject {
    /** The path of the folder (index 0). */
    String getFolderPath(int index) throws DfException;
}
