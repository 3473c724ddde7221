// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.contentpackage.IDfContentPackage;

/**
 * Imports files as new documents.
 */
public interface IDfImportOperation {
    void setSession(IDfSession session);

    /** Adds a node for the file; returns the IDfImportNode. */
    Object add(String filePath);

    /** Adds one node per item of the package; returns the nodes' list. */
    Object add(IDfContentPackage pkg);

    void setDestinationFolderId(IDfId folderId);

    IDfId getDestinationFolderId();

    /** The nodes, as a live list: removing one drops it from the operation. */
    IDfList getRootNodes();

    /** Imports every node; false when any failed (see getErrors). */
    boolean execute() throws DfException;

    /** The errors of execute, as IDfOperationError. */
    IDfList getErrors();

    /** The documents made by execute, as IDfSysObject, in node order. */
    IDfList getNewObjects();
}
