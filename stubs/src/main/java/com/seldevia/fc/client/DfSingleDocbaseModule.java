// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A module bound to one repository of a session manager.
 */
public class DfSingleDocbaseModule implements IDfModule {
    private IDfSessionManager m_sessionManager;
    private String m_docbaseName;

    public DfSingleDocbaseModule() {
    }

    public void init(IDfSessionManager sessionManager, String docbaseName) {
        m_sessionManager = sessionManager;
        m_docbaseName = docbaseName;
    }

    public IDfSessionManager getSessionManager() {
        return m_sessionManager;
    }

    public String getDocbaseName() {
        return m_docbaseName;
    }

    /** A session on the bound repository; give it back with {@link #releaseSession}. */
    public IDfSession getSession() throws DfException {
        return m_sessionManager.getSession(m_docbaseName);
    }

    public void releaseSession(IDfSession session) {
        m_sessionManager.release(session);
    }
}
