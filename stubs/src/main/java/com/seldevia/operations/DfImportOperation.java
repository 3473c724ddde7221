// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import java.io.File;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.contentpackage.IDfContentPackage;

/**
 * For each node, makes a document of the node's type (dm_document by default) named by the node
 * (the file name by default), with the file as its content in the node's format (recognized from
 * the file name by default), linked into the node's destination folder (the operation's by default).
 */
public class DfImportOperation extends DfOperation implements IDfImportOperation {
    private final IDfList m_rootNodes = new DfList(m_items);

    public DfImportOperation() {
    }

    @Override
    public Object add(String filePath) {
        DfImportNode node = new DfImportNode(filePath);
        m_items.add(node);
        return node;
    }

    @Override
    public Object add(IDfContentPackage pkg) {
        IDfList added = new DfList();
        for (int i = 0; i < pkg.getItemCount(); i++) {
            added.append(add(pkg.getItemFilePath(i)));
        }
        return added;
    }

    @Override
    public IDfId getDestinationFolderId() {
        return m_destinationFolderId;
    }

    @Override
    public IDfList getRootNodes() {
        return m_rootNodes;
    }

    @Override
    IDfSysObject process(Object item) throws DfException {
        DfImportNode node = (DfImportNode) item;
        String type = node.getDocbaseObjectType() != null ? node.getDocbaseObjectType() : "dm_document";
        IDfSysObject document = (IDfSysObject) m_session.newObject(type);

        String filePath = node.getFilePath();
        String name = node.getNewObjectName();
        if (name == null && filePath != null) {
            name = new File(filePath).getName();
        }
        if (name != null) {
            document.setObjectName(name);
        }

        if (filePath != null) {
            String format = node.getFormat();
            if (format == null) {
                format = new DfClientX().getFormatRecognizer(m_session, filePath, null).getDefaultSuggestedFileFormat();
            }
            document.setFileEx(filePath, format, 0, null);
        }

        IDfId folderId = node.getDestinationFolderId() != null ? node.getDestinationFolderId() : m_destinationFolderId;
        if (folderId != null && !folderId.isNull()) {
            document.link(folderPath(folderId));
        }

        document.save();
        return document;
    }
}
