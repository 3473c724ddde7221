// Stand-in for the repository client library and server (not the real library).
package com.seldevia.operations;

import com.seldevia.fc.common.IDfId;

class DfImportNode implements IDfImportNode {
    private final String m_filePath;
    private String m_newObjectName;
    private String m_format;
    private String m_objectType;
    private IDfId m_destinationFolderId;

    DfImportNode(String filePath) {
        m_filePath = filePath;
    }

    @Override
    public void setNewObjectName(String name) {
        m_newObjectName = name;
    }

    String getNewObjectName() {
        return m_newObjectName;
    }

    @Override
    public void setFormat(String formatName) {
        m_format = formatName;
    }

    String getFormat() {
        return m_format;
    }

    @Override
    public void setDocbaseObjectType(String typeName) {
        m_objectType = typeName;
    }

    String getDocbaseObjectType() {
        return m_objectType;
    }

    @Override
    public void setXMLApplicationName(String appName) {
        // no XML processing in the stand-in
    }

    @Override
    public String getFilePath() {
        return m_filePath;
    }

    @Override
    public void setDestinationFolderId(IDfId folderId) {
        m_destinationFolderId = folderId;
    }

    IDfId getDestinationFolderId() {
        return m_destinationFolderId;
    }
}
