// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

/**
 * What the copy and import operations share: the session, the destination folder, the added items,
 * and an execute that makes one new object per item and keeps each failure as an operation error.
 */
abstract class DfOperation {
    IDfSession m_session;
    IDfId m_destinationFolderId;
    final List<Object> m_items = new ArrayList<Object>();
    private final IDfList m_newObjects = new DfList();
    private final IDfList m_errors = new DfList();

    public void setSession(IDfSession session) {
        m_session = session;
    }

    public void setDestinationFolderId(IDfId folderId) {
        m_destinationFolderId = folderId;
    }

    public boolean execute() throws DfException {
        for (Object item : new ArrayList<Object>(m_items)) {
            try {
                m_newObjects.append(process(item));
            } catch (DfException e) {
                m_errors.append(new DfOperationError(e));
            }
        }
        return m_errors.getCount() == 0;
    }

    public IDfList getErrors() {
        return m_errors;
    }

    public IDfList getNewObjects() {
        return m_newObjects;
    }

    /** Makes and saves the new object of one item. */
    abstract IDfSysObject process(Object item) throws DfException;

    /** The path of the folder. */
    String folderPath(IDfId folderId) throws DfException {
        IDfFolder folder = (IDfFolder) m_session.getObject(folderId);
        if (folder == null) {
            throw new DfException("Folder not found: " + folderId);
        }
        return folder.getFolderPath(0);
    }
}
