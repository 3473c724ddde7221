// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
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
public class DfImportOperation implements IDfImportOperation {
    private IDfSession m_session;
    private IDfId m_destinationFolderId;
    private final List<Object> m_nodes = new ArrayList<Object>();
    private final IDfList m_rootNodes = new DfList(m_nodes);
    private final IDfList m_newObjects = new DfList();
    private final IDfList m_errors = new DfList();

    public DfImportOperation() {
    }

    @Override
    public void setSession(IDfSession session) {
        m_session = session;
    }

    @Override
    public Object add(String filePath) {
        DfImportNode node = new DfImportNode(filePath);
        m_nodes.add(node);
        return node;
    }

    @Override
    public Object add(IDfContentPackage pkg) {
        IDfList added = new DfList();
        for (int i = 0; i < pkg.getItemCount(); i++) {
            DfImportNode node = new DfImportNode(pkg.getItemFilePath(i));
            m_nodes.add(node);
            added.append(node);
        }
        return added;
    }

    @Override
    public void setDestinationFolderId(IDfId folderId) {
        m_destinationFolderId = folderId;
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
    public boolean execute() throws DfException {
        for (Object node : new ArrayList<Object>(m_nodes)) {
            try {
                m_newObjects.append(importNode((DfImportNode) node));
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

    private IDfSysObject importNode(DfImportNode node) throws DfException {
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
            IDfFolder folder = (IDfFolder) m_session.getObject(folderId);
            if (folder == null) {
                throw new DfException("Destination folder not found: " + folderId);
            }
            document.link(folder.getFolderPath(0));
        }

        document.save();
        return document;
    }
}
