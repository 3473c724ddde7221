// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A content format (dm_format).
 */
public interface IDfFormat extends IDfPersistentObject {
    String getName() throws DfException;

    String getMIMEType() throws DfException;
}
