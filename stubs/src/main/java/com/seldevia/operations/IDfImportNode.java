// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.common.IDfId;

/**
 * One file (or content package item) of an import operation.
 */
public interface IDfImportNode {
    /** The object name of the new document (default: the file name). */
    void setNewObjectName(String name);

    /** The format of the content (default: recognized from the file name). */
    void setFormat(String formatName);

    /** The type of the new document (default: dm_document). */
    void setDocbaseObjectType(String typeName);

    /** Accepted and not used: the stand-in does no XML processing. */
    void setXMLApplicationName(String appName);

    /** The file to import, or null. */
    String getFilePath();

    /** The folder of the new document (default: the operation's destination folder). */
    void setDestinationFolderId(IDfId folderId);
}
