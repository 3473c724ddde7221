// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.client.internal.ISessionInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A session on one repository, over the connection and identity cache that its session manager
 * keeps for that repository.
 */
final class DfSession implements IDfSession, ISessionInternal {
    private static final String VERSION = "7.3.0.0";
    private static final AtomicLong s_sessionCount = new AtomicLong();

    final Docbase m_docbase;
    private final String m_sessionId;
    private final IDfScopeManager m_scopeManager = new ScopeManager();
    private final IDfBatchManager m_batchManager = new BatchManager();

    DfSession(Docbase docbase) {
        m_docbase = docbase;
        m_sessionId = String.format("%08x", s_sessionCount.incrementAndGet());
    }

    Connection connection() {
        return m_docbase.m_connection;
    }

    Repository repository() {
        return m_docbase.m_repository;
    }

    /** Database work that saves all or nothing, inside or outside an open transaction. */
    interface Work {
        void run(Connection c) throws SQLException, DfException;
    }

    void atomically(String what, Work work) throws DfException {
        Connection c = connection();
        synchronized (m_docbase) {
            try {
                boolean autoCommit = c.getAutoCommit();
                Savepoint savepoint = null;
                if (autoCommit) {
                    c.setAutoCommit(false);
                } else {
                    savepoint = c.setSavepoint();
                }
                boolean done = false;
                try {
                    work.run(c);
                    if (autoCommit) {
                        c.commit();
                    }
                    done = true;
                } finally {
                    if (!done) {
                        if (autoCommit) {
                            c.rollback();
                        } else {
                            c.rollback(savepoint);
                        }
                    }
                    if (autoCommit) {
                        c.setAutoCommit(true);
                    }
                }
            } catch (SQLException e) {
                throw Repository.error(what, e);
            }
        }
    }

    /** Runs a DQL select. */
    DfCollection execute(String dql) throws DfException {
        return Repository.query(connection(), dql);
    }

    /** Gives the new object its type, a new id and this session, and caches it. */
    void bindNew(DfPersistentObject object, TypeDef type) throws DfException {
        object.bindObject(this, type, Repository.newId(connection(), type), true);
        m_docbase.cache(object);
    }

    void forget(String id) {
        m_docbase.forget(id);
    }

    /** The id of the folder of the path; DfPathNotFoundException when there is none. */
    String folderId(String folderPath) throws DfException {
        IDfId id = getIdByQualification("dm_folder where r_folder_path = '" + DfUtil.escapeQuotedString(normalize(folderPath)) + "'");
        if (id.isNull()) {
            throw new DfPathNotFoundException("Folder " + folderPath + " does not exist");
        }
        return id.getId();
    }

    /** The folder path without a trailing slash. */
    static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    @Override
    public IDfPersistentObject getObject(IDfId id) throws DfException {
        if (id == null || id.isNull()) {
            return null;
        }
        DfPersistentObject object = m_docbase.cached(id.getId());
        if (object != null) {
            return object;
        }
        String typeName;
        try (PreparedStatement ps = connection().prepareStatement(
                "select r_object_type from dmi_object_type where r_object_id = ?")) {
            ps.setString(1, id.getId());
            try (ResultSet rs = ps.executeQuery()) {
                typeName = rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw Repository.error("Cannot read object " + id, e);
        }
        if (typeName == null) {
            return null;
        }
        TypeDef type = repository().getType(typeName);
        object = repository().instantiate(type);
        object.bindObject(this, type, id.getId(), false);
        object.load();
        m_docbase.cache(object);
        return object;
    }

    @Override
    public IDfPersistentObject newObject(String typeName) throws DfException {
        TypeDef type = repository().getType(typeName);
        DfPersistentObject object = repository().instantiate(type);
        bindNew(object, type);
        return object;
    }

    @Override
    public IDfPersistentObject newLightObject(String typeName, IDfId parentId) throws DfException {
        if (getObject(parentId) == null) {
            throw new DfException("Sharing parent " + parentId + " does not exist");
        }
        IDfPersistentObject object = newObject(typeName);
        if (!(object instanceof DfSysObject)) {
            throw new DfException("Type " + typeName + " is not a sysobject type");
        }
        object.setId("i_sharing_parent", parentId);
        object.setBoolean("i_is_materialized", false);
        return object;
    }

    @Override
    public IDfPersistentObject getObjectByQualification(String qualification) throws DfException {
        IDfId id = getIdByQualification(qualification);
        return id.isNull() ? null : getObject(id);
    }

    @Override
    public IDfId getIdByQualification(String qualification) throws DfException {
        IDfCollection rows = execute("select r_object_id from " + qualification);
        return rows.next() ? rows.getId("r_object_id") : DfId.DF_NULLID;
    }

    @Override
    public IDfSysObject getObjectByPath(String path) throws DfException {
        String p = normalize(path);
        IDfId id = getIdByQualification("dm_folder where r_folder_path = '" + DfUtil.escapeQuotedString(p) + "'");
        int slash = p.lastIndexOf('/');
        if (id.isNull() && slash > 0) {
            id = getIdByQualification("dm_sysobject where object_name = '" + DfUtil.escapeQuotedString(p.substring(slash + 1))
                    + "' and folder('" + DfUtil.escapeQuotedString(p.substring(0, slash)) + "')");
        }
        return (IDfSysObject) getObject(id);
    }

    @Override
    public IDfPersistentObject getFormat(String formatName) throws DfException {
        return getObjectByQualification("dm_format where name = '" + DfUtil.escapeQuotedString(formatName) + "'");
    }

    @Override
    public IDfType getType(String typeName) {
        return repository().findType(typeName);
    }

    @Override
    public String getDocbaseName() {
        return repository().m_name;
    }

    /**
     * This stub builds the version from a fixed string and the version of its H2 database,
     * whatever the repository is; the library reports the version of the server that the session
     * is connected to.
     */
    @Override
    public String getServerVersion() throws DfException {
        try {
            return VERSION + " H2 " + connection().getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            throw Repository.error("Cannot read the server version", e);
        }
    }

    @Override
    public String getSessionId() {
        return m_sessionId;
    }

    @Override
    public IDfLocalTransaction beginTransEx() throws DfException {
        return m_docbase.beginLocal();
    }

    @Override
    public void commitTransEx(IDfLocalTransaction tx) throws DfException {
        m_docbase.commitLocal(tx);
    }

    @Override
    public void abortTransEx(IDfLocalTransaction tx) throws DfException {
        m_docbase.abortLocal(tx);
    }

    @Override
    public IDfBatchManager getBatchManager() {
        return m_batchManager;
    }

    @Override
    public IDfScopeManager getSessionScopeManager() {
        return m_scopeManager;
    }

    /** The stand-in grants no licence. */
    @Override
    public boolean hasLicense(int licenseCode) {
        return false;
    }

    /** Scopes of the session, ended in the reverse order of their beginning. */
    private static final class ScopeManager implements IDfScopeManager {
        private final Deque<IDfScope> m_scopes = new ArrayDeque<IDfScope>();

        @Override
        public IDfScope beginScope(boolean flag) {
            IDfScope scope = new IDfScope() {
            };
            m_scopes.push(scope);
            return scope;
        }

        @Override
        public void endScope() throws DfException {
            if (m_scopes.isEmpty()) {
                throw new DfException("No scope to end");
            }
            m_scopes.pop();
        }

        @Override
        public IDfScope getCurrentScope() {
            return m_scopes.peek();
        }
    }

    /** Whether the session's work is in an open batch (the work itself is written at once). */
    private static final class BatchManager implements IDfBatchManager {
        private boolean m_active;

        @Override
        public void openBatch() throws DfException {
            if (m_active) {
                throw new DfException("A batch is open already");
            }
            m_active = true;
        }

        @Override
        public void closeBatch() throws DfException {
            if (!m_active) {
                throw new DfException("No batch is open");
            }
            m_active = false;
        }

        @Override
        public boolean isBatchActive() {
            return m_active;
        }

        @Override
        public void abortBatch() {
            m_active = false;
        }
    }
}
