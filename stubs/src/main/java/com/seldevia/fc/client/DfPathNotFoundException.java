// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A folder path that names no folder.
 */
public class DfPathNotFoundException extends DfException {
    private static final long serialVersionUID = 1L;

    public DfPathNotFoundException(String message) {
        super(message);
    }
}
