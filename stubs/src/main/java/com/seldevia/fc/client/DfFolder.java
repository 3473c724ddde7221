// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.util.List;

/**
 * A folder (or cabinet). Its path (r_folder_path) is set when it is saved: the path of the folder
 * it is linked into, then its name; a folder linked into none (a cabinet) has the path /name.
 */
public class DfFolder extends DfSysObject implements IDfFolder {
    public DfFolder() {
    }

    @Override
    public String getFolderPath(int index) throws DfException {
        if (index != 0) {
            throw new DfException("Folder " + m_id + " has one path; there is no path " + index);
        }
        return getString("r_folder_path");
    }

    @Override
    void beforeSave() throws DfException {
        String name = getObjectName();
        if (name.length() == 0 || name.indexOf('/') >= 0) {
            throw new DfException("Bad folder name '" + name + "'");
        }
        List<Object> parents = values(attr("i_folder_id"));
        String parentPath = "";
        if (!parents.isEmpty()) {
            IDfFolder parent = (IDfFolder) m_session.getObject(new DfId((String) parents.get(0)));
            parentPath = parent.getFolderPath(0);
        }
        setString("r_folder_path", parentPath + "/" + name);
    }
}
