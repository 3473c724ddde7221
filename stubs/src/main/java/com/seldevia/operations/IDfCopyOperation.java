// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

/**
 * Copies objects into a destination folder.
 */
public interface IDfCopyOperation {
    void setSession(IDfSession session);

    /** Adds an object to copy; returns it. */
    Object add(IDfSysObject object);

    void setDestinationFolderId(IDfId folderId);

    /** Copies every added object; false when any copy failed (see getErrors). */
    boolean execute() throws DfException;

    /** The errors of execute, as IDfOperationError. */
    IDfList getErrors();

    /** The copies made by execute, as IDfSysObject, in the order of add. */
    IDfList getNewObjects();
}
