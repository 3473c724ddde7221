// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives sessions on repositories. All sessions of one repository share the manager's one
 * connection to it, and one identity cache of objects. The manager's transaction is a JDBC
 * transaction on each of its connections.
 */
final class DfSessionManager implements IDfSessionManager {
    private final Map<String, Docbase> m_docbases = new HashMap<String, Docbase>();
    private boolean m_transactionActive;

    private synchronized Docbase docbase(String docbaseName) throws DfException {
        if (docbaseName == null) {
            throw new DfException("No repository name given");
        }
        Docbase docbase = m_docbases.get(docbaseName);
        if (docbase == null) {
            docbase = new Docbase(Repository.get(docbaseName));
            if (m_transactionActive) {
                docbase.begin();
            }
            m_docbases.put(docbaseName, docbase);
        }
        return docbase;
    }

    @Override
    public IDfSession getSession(String docbaseName) throws DfException {
        return new DfSession(docbase(docbaseName));
    }

    @Override
    public IDfSession newSession(String docbaseName) throws DfException {
        return new DfSession(docbase(docbaseName));
    }

    /** A session holds nothing of its own: its work stays on the manager's connection. */
    @Override
    public void release(IDfSession session) {
    }

    @Override
    public synchronized void beginTransaction() throws DfException {
        if (m_transactionActive) {
            throw new DfException("A transaction is active already");
        }
        for (Docbase docbase : m_docbases.values()) {
            docbase.begin();
        }
        m_transactionActive = true;
    }

    @Override
    public synchronized boolean isTransactionActive() {
        return m_transactionActive;
    }

    @Override
    public synchronized void commitTransaction() throws DfException {
        if (!m_transactionActive) {
            throw new DfException("No transaction is active");
        }
        m_transactionActive = false;
        for (Docbase docbase : m_docbases.values()) {
            docbase.commit();
        }
    }

    @Override
    public synchronized void abortTransaction() throws DfException {
        if (!m_transactionActive) {
            throw new DfException("No transaction is active");
        }
        m_transactionActive = false;
        DfException failure = null;
        for (Docbase docbase : m_docbases.values()) {
            try {
                docbase.rollback();
            } catch (DfException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
