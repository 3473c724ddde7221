// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A session on one repository.
 */
public interface IDfSession {
    /** The object with the id, or null when there is none. */
    IDfPersistentObject getObject(IDfId id) throws DfException;

    /** A new, unsaved object of the type; its id is given at once. */
    IDfPersistentObject newObject(String typeName) throws DfException;

    /** A new, unsaved lightweight object of the type that shares the parent's values. */
    IDfPersistentObject newLightObject(String typeName, IDfId parentId) throws DfException;

    /** The first object that the DQL qualification selects, or null. */
    IDfPersistentObject getObjectByQualification(String qualification) throws DfException;

    /** The id of the first object that the DQL qualification selects, or the null id. */
    IDfId getIdByQualification(String qualification) throws DfException;

    /** The folder or cabinet with the path, or the object named by the last part in the folder of the rest; or null. */
    IDfSysObject getObjectByPath(String path) throws DfException;

    /** The format with the name, or null. */
    IDfPersistentObject getFormat(String formatName) throws DfException;

    /** The type with the name, or null. */
    IDfType getType(String typeName) throws DfException;

    /** The name of the session's repository. */
    String getDocbaseName() throws DfException;

    /** "&lt;version&gt; &lt;platform&gt;". */
    String getServerVersion() throws DfException;

    String getSessionId() throws DfException;

    /** Begins a transaction of the session; null when a transaction is active already. */
    IDfLocalTransaction beginTransEx() throws DfException;

    void commitTransEx(IDfLocalTransaction tx) throws DfException;

    void abortTransEx(IDfLocalTransaction tx) throws DfException;

    IDfBatchManager getBatchManager() throws DfException;

    IDfScopeManager getSessionScopeManager() throws DfException;
}
