// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A content format: name, MIME type and DOS extension.
 */
public class DfFormat extends DfPersistentObject implements IDfFormat {
    public DfFormat() {
    }

    @Override
    public String getName() throws DfException {
        return getString("name");
    }

    @Override
    public String getMIMEType() throws DfException {
        return getString("mime_type");
    }
}
