// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.impl.IClientInternal;

/**
 * The client: makes session managers.
 */
public class DfClient implements IClientInternal {
    public DfClient() {
    }

    public IDfSessionManager newSessionManager() {
        return new DfSessionManager();
    }

    /** Whether file paths longer than a limit are accepted. The stand-in sets no such limit. */
    public void ignoreFilePathLengthErrors(boolean ignore) {
    }
}
