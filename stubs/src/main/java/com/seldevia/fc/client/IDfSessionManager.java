// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * Gives sessions on repositories. Its transaction spans the work of all its sessions.
 */
public interface IDfSessionManager {
    IDfSession getSession(String docbaseName) throws DfException;

    IDfSession newSession(String docbaseName) throws DfException;

    /** Gives the session back; its work stays in the open transaction, if any. */
    void release(IDfSession session);

    void beginTransaction() throws DfException;

    boolean isTransactionActive();

    void commitTransaction() throws DfException;

    void abortTransaction() throws DfException;
}
