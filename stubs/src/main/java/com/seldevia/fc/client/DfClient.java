// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.impl.IClientInternal;

/**
 * The client: makes session managers.
 */
public class DfClient implements IClientInternal {
    private static volatile boolean s_ignoreFilePathLengthErrors;

    public DfClient() {
    }

    public IDfSessionManager newSessionManager() {
        return new DfSessionManager();
    }

    /**
     * Whether file paths longer than a limit are accepted (process-wide). The stand-in sets no such
     * limit, so it only keeps the setting.
     */
    public void ignoreFilePathLengthErrors(boolean ignore) {
        s_ignoreFilePathLengthErrors = ignore;
    }
}
