// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Copies each object with saveAsNew, then moves the copy out of the source folders into the
 * destination folder.
 */
public class DfCopyOperation extends DfOperation implements IDfCopyOperation {
    public DfCopyOperation() {
    }

    @Override
    public Object add(IDfSysObject object) {
        m_items.add(object);
        return object;
    }

    @Override
    IDfSysObject process(Object item) throws DfException {
        String destinationPath = folderPath(m_destinationFolderId);

        IDfId newId = ((IDfSysObject) item).saveAsNew(false);
        IDfSysObject copy = (IDfSysObject) m_session.getObject(newId);

        List<String> sourcePaths = new ArrayList<String>();
        for (int i = 0; i < copy.getFolderIdCount(); i++) {
            sourcePaths.add(folderPath(copy.getFolderId(i)));
        }
        for (String path : sourcePaths) {
            copy.unlink(path);
        }
        copy.link(destinationPath);
        copy.save();
        return copy;
    }
}
