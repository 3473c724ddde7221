// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the sessions of one session manager share for one repository: the JDBC connection, its
 * transaction, and the identity cache (object id to the one object instance, saved or not).
 */
final class Docbase {
    final Repository m_repository;
    final Connection m_connection;
    private final Map<String, WeakReference<DfPersistentObject>> m_objects =
            new HashMap<String, WeakReference<DfPersistentObject>>();
    /** The transaction begun by a session's beginTransEx, or null. */
    private IDfLocalTransaction m_localTransaction;

    Docbase(Repository repository) throws DfException {
        m_repository = repository;
        m_connection = repository.connect();
    }

    synchronized DfPersistentObject cached(String id) {
        WeakReference<DfPersistentObject> ref = m_objects.get(id);
        return ref == null ? null : ref.get();
    }

    synchronized void cache(DfPersistentObject object) {
        m_objects.put(object.m_id, new WeakReference<DfPersistentObject>(object));
    }

    synchronized void forget(String id) {
        m_objects.remove(id);
    }

    synchronized void begin() throws DfException {
        try {
            m_connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw Repository.error("Cannot begin a transaction", e);
        }
    }

    synchronized void commit() throws DfException {
        m_localTransaction = null;
        try {
            m_connection.commit();
            m_connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw Repository.error("Cannot commit the transaction", e);
        }
    }

    /** Rolls back; the cached objects may hold what was rolled back, so the cache is emptied. */
    synchronized void rollback() throws DfException {
        m_localTransaction = null;
        m_objects.clear();
        try {
            m_connection.rollback();
            m_connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw Repository.error("Cannot abort the transaction", e);
        }
    }

    /** Begins a local transaction, or gives null when a transaction is active already. */
    synchronized IDfLocalTransaction beginLocal() throws DfException {
        try {
            if (!m_connection.getAutoCommit()) {
                return null;
            }
        } catch (SQLException e) {
            throw Repository.error("Cannot begin a transaction", e);
        }
        begin();
        m_localTransaction = new IDfLocalTransaction() {
        };
        return m_localTransaction;
    }

    synchronized void commitLocal(IDfLocalTransaction tx) throws DfException {
        if (tx != null && tx == m_localTransaction) {
            commit();
        }
    }

    synchronized void abortLocal(IDfLocalTransaction tx) throws DfException {
        if (tx != null && tx == m_localTransaction) {
            rollback();
        }
    }
}
