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
 * Copies each object with saveAsNew, then moves the copy out of the source folders into the
 * destination folder.
 */
public class DfCopyOperation implements IDfCopyOperation {
    private IDfSession m_session;
    private IDfId m_destinationFolderId;
    private final List<IDfSysObject> m_objects = new ArrayList<IDfSysObject>();
    private final IDfList m_newObjects = new DfList();
    private final IDfList m_errors = new DfList();

    public DfCopyOperation() {
    }

    @Override
    public void setSession(IDfSession session) {
        m_session = session;
    }

    @Override
    public Object add(IDfSysObject object) {
        m_objects.add(object);
        return object;
    }

    @Override
    public void setDestinationFolderId(IDfId folderId) {
        m_destinationFolderId = folderId;
    }

    @Override
    public boolean execute() throws DfException {
        for (IDfSysObject object : m_objects) {
            try {
                m_newObjects.append(copy(object));
            } catch (DfException e) {
                m_errors.append(new DfOperationError(e));
            }
        }
        return m_errors.getCount() == 0;
    }

    @Override
    public IDfList getErrors() {
        return m_errors;
    }

    @Override
    public IDfList getNewObjects() {
        return m_newObjects;
    }

    private IDfSysObject copy(IDfSysObject object) throws DfException {
        IDfFolder destination = (IDfFolder) m_session.getObject(m_destinationFolderId);
        if (destination == null) {
            throw new DfException("Destination folder not found: " + m_destinationFolderId);
        }
        String destinationPath = destination.getFolderPath(0);

        IDfId newId = object.saveAsNew(false);
        IDfSysObject copy = (IDfSysObject) m_session.getObject(newId);

        List<String> sourcePaths = new ArrayList<String>();
        for (int i = 0; i < copy.getFolderIdCount(); i++) {
            IDfFolder folder = (IDfFolder) m_session.getObject(copy.getFolderId(i));
            sourcePaths.add(folder.getFolderPath(0));
        }
        for (String path : sourcePaths) {
            copy.unlink(path);
        }
        copy.link(destinationPath);
        copy.save();
        return copy;
    }
}
