/*
 * Handles mail messages with their attachments for import into and export from a repository. On
 * import, callers first register each external attachment file through addExternalAttachment,
 * which fills two shared collections. doImportMessage then copies package attributes onto the
 * leading message, imports the registered files into the message's attachments folder, matches
 * import nodes to expected attachments by file path, records attachment relations, and clears both
 * collections before importing the message itself. On export, attachment relations are walked
 * recursively through embedded messages, and each plain attachment is written to the output
 * directory; names that resolve outside that directory are refused. preImport stops the import
 * when an archive with the same message_id already sits in the target folder.
 */
package com.seldevia.services.message.impl;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.fc.impl.util.StringUtil;
import com.seldevia.message.common.AttachmentTable;
import com.seldevia.message.common.DocbaseSpecificFactory;
import com.seldevia.message.common.MailMessageConstants;
import com.seldevia.message.common.Util;
import com.seldevia.operations.IDfImportNode;
import com.seldevia.operations.IDfImportOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.operations.contentpackage.IDfContentPackage;
import com.seldevia.operations.contentpackage.IDfDataValue;
import com.seldevia.operations.contentpackage.IDfImportPackageItem;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageArchiveData;
import com.seldevia.services.message.IMessageArchiveDataForImport;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;
import com.seldevia.services.message.internal.IMessageArchiveInternal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Attachment state lives in instance fields, so every addExternalAttachment call for one message
 * must be followed by that message's doImportMessage before attachments of another message are
 * added.
 */
public class MailMessageHandlerForCollaboration extends MailMessageHandlerBase {

    public MailMessageHandlerForCollaboration(IDfSessionManager sessionManager, String docbaseName) {
        super(sessionManager, docbaseName);
    }

    /**
     * AttachmentInfo entries in the order they were added; importAttachments sorts them in place
     * by attachment position before building nodes.
     */
    private List m_attachments = new ArrayList();
    /**
     * Keyed by the boxed position parsed from the page modifier; a second entry with the same
     * position replaces the first here, though both stay in m_attachments.
     */
    private Map m_attachmentPositionMap = new HashMap();
    /**
     * Stripped from the page modifier to get the position, so "attach_3" gives position 3.
     */
    private static final String PAGE_MODIFIER_ATTACHMENT = "attach_";

    /**
     * The {0} placeholder receives the object id of the archive already found by preImport.
     */
    static final String EX_MESSAGE_EXISTS = "MessageArchiveException::[EX_FOLDER_MESSAGE_EXISTS]info: Message already exists in folder - objectId: {0} ";
    /**
     * Read on an embedded message during export; recursion into it happens only when this count is
     * above zero.
     */
    private static final String DM_ATTR_TOTAL_ATTACHMENTS = "attachment_count";
    private static final String LIST_OF_INITIALLY_AVAILABLE_NODE_FILE_PATHS = "List of initially available node file paths :";
    private static final String BYTE_REPRESENTATION = "BYTE_REPRESENTATION";
    private static final String ERROR_WHILE_TRYING_TO_FETCH_AVAILABLE_NODE_INFO = "Error encountered while trying to fetch initially available node information.";
    private static final String STR_TO_BYTE_CONVERSION_ERROR_MSG = "Could not find byte level information due to UnSupportedEncodingException thrown with charset utf-8";
    private static final String NODE_TO_ATT_INFO_MAPPING_MSG = " The mapping between available nodes and attachment info expected has been printed below: ";
    private static final String INFO_ABOUT_EXT_ATTS_WHOSE_MATCHING_NODES_NOT_FOUND = " External attachments for which matching nodes were not found are given below:";
    private static final String NULL_VALUE = "NULL";
    private static final String NEWLINE_CHAR = "\n";
    private static final String OPEN_BRACKET = " [";
    private static final String CLOSE_BRACKET = "] ";
    private static final String EQUALS_SYMBOL = " = ";
    private static final String COMMA_SYMBOL = ", ";
    private static final String MAPPED_TO = " mapped-to ";
    private static final String SINGLE_QUOTE = "'";
    /**
     * Doubling single quotes keeps quoted values in the diagnostic log readable when they contain
     * quotes.
     */
    private static final String ESCAPE_SINGLE_QUOTE = "''";

    /**
     * Required in order to maintain the relationship of embedded messages.
     *
     * @param message        the parent message
     * @param componentId    component id
     * @param versionLabel   version label to use - ie. CURRENT
     * @param useNodeVerLabel use node version label
     * @param followAssembly follow assembly
     * @param copyChild      copy child option
     * @return IDfId
     * @throws DfException upon errors
     */
    public IDfId addEmbeddedMessageAttachment(IMessageArchive message, IDfId componentId, String versionLabel,
                                              boolean useNodeVerLabel, boolean followAssembly, int copyChild)
            throws DfException {

        // Gathers the component in a one-element list so it can share updateEmbeddedAttachmentData
        // with batch callers; the component is fetched through the parent message's session.
        IDfList list = new DfList();
        IDfSysObject sysObject = (IDfSysObject) ((IDfSysObject) message).getSession().getObject(componentId);
        list.append(sysObject);
        // Adds a relation unless the component's content type is emcmf; the method returns the
        // null id whatever happens here.
        updateEmbeddedAttachmentData((IMessageArchiveInternal) message, list);
        return DfId.DF_NULLID;
    }

    /**
     * Add attachment data to list for processing on import
     *
     * @param message             the parent message
     * @param fileLoc             abs location on disk
     * @param formatName          format name for the on disk location
     * @param pageModifier        page-modifier; determines the attachment position
     * @param attachmentName      name of the attachment
     * @param attachmentType      type of the attachment
     * @throws DfException upon errors
     */
    public void addExternalAttachment(IMessageArchive message, String fileLoc, String formatName,
                                      String pageModifier, String attachmentName, String attachmentType)
            throws DfException {

        // determine the position of the attachment info - should be the next one
        int iCount = m_attachments.size() + 1;
        // The position used for this lookup is the count of attachments already added plus one, so
        // it is 1-based: with two attachments registered, attribute values of attachment 3 are
        // read, regardless of the page modifier.
        String sContentId = "";
        String attr = "contentid";
        String sVal = message.getAttachmentAttrValue(iCount, attr);
        // A null or empty contentid leaves the content id as the empty string.
        if (sVal != null && sVal.length() > 0) {
            sContentId = sVal;
        }

        // The constructor parses the position from the page modifier; a modifier shorter than the
        // prefix or with a non-numeric suffix throws there, and nothing is added.
        AttachmentInfo ai = new AttachmentInfo(fileLoc,
                formatName,
                pageModifier,
                attachmentName,
                attachmentType,
                sContentId);

        m_attachments.add(ai);
        // The position map lets getOnDiskAttachmentFileName turn a stored attachment_position back
        // into the file that was registered for it.
        m_attachmentPositionMap.put(ai.m_attachmentPos, ai);
    }

    /**
     * Performs the preImport function before createObject
     *
     * @param session        the dfc session
     * @param messageArchive the message archive data
     * @param importConfig   the import configuration
     * @throws com.seldevia.fc.common.DfException thrown on errors
     */
    public void preImport(IDfSession session, IMessageArchiveDataForImport messageArchive, IMessageImportConfig importConfig)
            throws DfException {

        // The message id is escaped because it is embedded in a quoted DQL literal below.
        String messageId = DfUtil.escapeQuotedString(messageArchive.getMessageId());
        String folder = importConfig.getFolderPath();

        IDfSysObject obj;

        // An object-id folder is matched with folder(id(...)); any other value is treated as a
        // folder path and escaped before quoting.
        if (DfId.isObjectId(folder)) {
            String qual = "dm_message_archive where message_id='" + messageId + "' AND folder(id('" + folder + "'))";
            obj = (IDfSysObject) session.getObjectByQualification(qual);
        } else {
            folder = DfUtil.escapeQuotedString(folder);
            String qual = "dm_message_archive where message_id='" + messageId + "' AND folder('" + folder + "')";
            obj = (IDfSysObject) session.getObjectByQualification(qual);

        }

        // Any existing archive with this message_id in the folder aborts the import before the new
        // object is created, carrying the existing object id.
        if (obj != null) {
            String[] params = new String[]{obj.getObjectId().toString()};
            throw new MessageArchiveException(EX_MESSAGE_EXISTS, params);
        }
    }

    /**
     * Customized export message for communication
     *
     * @param message the message archive object being exported
     * @param config  the export configuration
     * @return IMessageArchiveData
     * @throws MessageArchiveException thrown on errors
     */
    public IMessageArchiveData doExportMessage(IMessageArchive message, IMessageExportConfig config)
            throws MessageArchiveException {
        try {
            // no attachments we can just fallback to the default implementation
            int nAttachments = ((IMessageArchiveInternal) message).getTotalAttachmentCount();
            // With no attachments there is nothing to write besides the message, so the base
            // export runs directly.
            if (nAttachments == 0)
                return super.doExportMessage(message, config);

            // Attachments are written to the output directory before the base class exports the
            // message itself.
            exportAttachmentFolder((IMessageArchiveInternal) message, config);
        } catch (DfException e) {
            // DfException is wrapped with its message and cause so callers only deal with
            // MessageArchiveException.
            throw new MessageArchiveException(e.getMessage(), e);
        }
        return super.doExportMessage(message, config);
    }

    /**
     * Export all the attachments in the message
     *
     * @param message message that contains the attachment
     * @param config  export configuration
     * @throws DfException error exporting
     */
    private void exportAttachmentFolder(IDfSysObject message, IMessageExportConfig config) throws DfException {

        IDfSession session = message.getSession();

        // Rows of the attachment relation table for this message; the collection is closed in the
        // finally block even when an export fails.
        IDfCollection coll = AttachmentTable.getAttachmentRelations(session, message.getObjectId());
        try {
            while (coll.next()) {
                IDfId attachmentId = coll.getId("child_id");
                String attachmentFormat = coll.getString("format_name");
                String description = coll.getString("description");
                // Format emcmf marks an embedded message: it is not written here, only searched
                // for its own attachments when attachment_count is above zero.
                if (attachmentFormat.equals("emcmf")) {
                    IDfSysObject embeddedMessage = (IDfSysObject) session.getObjectByQualification("dm_sysobject" +
                        " where r_object_id='" + attachmentId + "'");
                    // A missing embedded object gives null from the qualification lookup and is
                    // skipped.
                    if (embeddedMessage != null && embeddedMessage.getInt(DM_ATTR_TOTAL_ATTACHMENTS) > 0) {
                        exportAttachmentFolder(embeddedMessage, config);
                    }
                } else {
                    IDfSysObject attachment = (IDfSysObject) session
                            .getObjectByQualification("dm_sysobject where r_object_id='" + attachmentId.toString() + "'");
                    // A File built with an empty child name stands for the output directory itself
                    // and serves as the base for the containment check.
                    File outputDir = new File(config.getOutputDirectory(), "");
                    // The relation description becomes the file name, so a description such as
                    // "../x.txt" canonicalizes outside the directory and makes the check throw
                    // before any content is written.
                    File destFile = new File(config.getOutputDirectory(), description);
                    ensureInsideDirectory(outputDir, destFile);
                    // Writes the attachment's content to the checked absolute path.
                    attachment.getFile(destFile.getAbsolutePath());
                }
            }
        } finally {
            coll.close();
        }
    }

    /**
     * Verify that a file lies within the given directory.
     *
     * @param dir  the directory
     * @param file the file
     * @throws DfException if the file resolves outside the directory
     */
    private static void ensureInsideDirectory(File dir, File file) throws DfException {
        String base;
        String target;
        try {
            // Canonical paths resolve "..", "." and symbolic links, so the comparison is made on
            // the real locations.
            base = dir.getCanonicalPath();
            target = file.getCanonicalPath();
        } catch (IOException e) {
            throw new DfException(e.getMessage());
        }
        // The trailing separator keeps siblings out: with base /out, a target /outside/a.txt fails
        // because it does not start with "/out/"; a base that already ends with a separator, such
        // as a root, is used as is.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // A target equal to the base itself, as with an empty description, also fails, since
        // "/out" does not start with "/out/".
        if (!target.startsWith(prefix)) {
            throw new DfException("Attachment file name resolves outside the output directory: " + file.getPath());
        }
    }

    /**
     * Customized import message for communication
     *
     * @param message    the message to import
     * @param msgData    message archive data
     * @param config     the message import configuration
     * @return IMessageIdentities
     * @throws MessageArchiveException upon errors
     */
    public IMessageIdentities doImportMessage(IMessageArchive message, IMessageArchiveDataForImport msgData,
                                              IMessageImportConfig config)
            throws MessageArchiveException {

        try {
            if (DfLogger.getLogger(this).isInfoEnabled()) {
                DfLogger.getLogger(this).info("Inside doImportMessage: ");
            }
            // Package attributes are applied to the message before attachments are imported and
            // before the message import further down.
            setMessageProperties(message, config);
            IDfId attachmentFolderId = ((IMessageArchiveDataInternal) msgData).getAttachmentFolderId();
            if (DfLogger.getLogger(this).isInfoEnabled()) {
                DfLogger.getLogger(this).info("attachmentFolderId is : " + attachmentFolderId);
            }
            // Attachments are imported only when some were registered and an attachments folder
            // exists; createAttachmentsFolder returns the null id when the message has none.
            if (!m_attachments.isEmpty()) {
                if (!attachmentFolderId.isNull()) {
                    importAttachments((IMessageArchiveInternal) message, attachmentFolderId, config.getProperties());
                }
            }
        } catch (DfException e) {
            // A failure here throws from the method, so the message import below is not reached,
            // though the finally block still runs.
            throw new MessageArchiveException(e.getMessage(), e);
        } finally {
            // The attachments gathered through addExternalAttachment are cleared before the
            // message itself is imported, also when their import failed, so the next message on
            // this handler starts with empty lists.
            m_attachments.clear();
            m_attachmentPositionMap.clear();
        }

        // The message import runs after the attachment collections have been cleared; its own
        // exceptions propagate unchanged.
        return message.doImportMessage(msgData, config);
    }

    protected void setMessageProperties(IMessageArchive message, IMessageImportConfig config) throws DfException {
        IDfSysObject msgObj = (IDfSysObject) message;
        IDfProperties messageProps = config.getProperties();

        // Without a package item under dco_message_package there is nothing to copy, and the
        // message keeps its current values.
        IDfImportPackageItem msgItem = (IDfImportPackageItem) messageProps.get("dco_message_package");
        if (msgItem == null)
            return;

        // if this is not the leading message, don't perform anything.
        String parentMessageId = msgObj.getString("parent_message_id");
        // A non-empty parent_message_id marks an embedded message, which receives no package
        // attributes.
        if (!StringUtil.isEmptyOrNull(parentMessageId))
            return;

        // Set object_name
        String objectName = msgItem.getObjectName();
        boolean bOverwriteObjectName = messageProps.getBoolean("overwrite_object_name");
        // The object name is replaced only when the package gives a non-empty name and the
        // overwrite_object_name property is true.
        if (!StringUtil.isEmptyOrNull(objectName) && bOverwriteObjectName) {
            msgObj.setObjectName(objectName);
        }

        // Set other Attributes
        IDfEnumeration eAttribs = msgItem.getAttrNames();
        while (eAttribs.hasMoreElements()) {
            String attrName = (String) eAttribs.nextElement();
            IDfDataValue attribValue = msgItem.getAttrValue(attrName);

            // Each value is set through the setter matching its data type; values of any other
            // type are silently skipped.
            if (attribValue.getDataType() == IDfType.DF_BOOLEAN) {
                msgObj.setBoolean(attrName, attribValue.asBoolean());
            } else if (attribValue.getDataType() == IDfType.DF_TIME) {
                msgObj.setTime(attrName, attribValue.asDateTime());
            } else if (attribValue.getDataType() == IDfType.DF_DOUBLE) {
                msgObj.setDouble(attrName, attribValue.asDouble());
            } else if (attribValue.getDataType() == IDfType.DF_INTEGER) {
                msgObj.setInt(attrName, attribValue.asInteger());
            } else if (attribValue.getDataType() == IDfType.DF_STRING) {
                msgObj.setString(attrName, attribValue.asString());
            }
        }

        // Set repeating attributes
        IDfEnumeration eRepAttribs = msgItem.getReplaceRepeatingAttrNames();
        while (eRepAttribs.hasMoreElements()) {
            String attrName = (String) eRepAttribs.nextElement();
            IDfEnumeration eRepAttribsValues = msgItem.getRepeatingAttrValues(attrName);
            // Repeating values are written at indexes 0, 1, 2 in enumeration order; the index
            // advances even for skipped types, so with types string, other, string only indexes 0
            // and 2 are set.
            int i = 0;
            while (eRepAttribsValues.hasMoreElements()) {
                IDfDataValue attribValue = (IDfDataValue) eRepAttribsValues.nextElement();
                if (attribValue.getDataType() == IDfType.DF_BOOLEAN) {
                    msgObj.setRepeatingBoolean(attrName, i, attribValue.asBoolean());
                } else if (attribValue.getDataType() == IDfType.DF_TIME) {
                    msgObj.setRepeatingTime(attrName, i, attribValue.asDateTime());
                } else if (attribValue.getDataType() == IDfType.DF_DOUBLE) {
                    msgObj.setRepeatingDouble(attrName, i, attribValue.asDouble());
                } else if (attribValue.getDataType() == IDfType.DF_INTEGER) {
                    msgObj.setRepeatingInt(attrName, i, attribValue.asInteger());
                } else if (attribValue.getDataType() == IDfType.DF_STRING) {
                    msgObj.setRepeatingString(attrName, i, attribValue.asString());
                }
                i++;
            }
        }
    }

    /**
     * Import attachments into the attachments folder
     *
     * @param message           message
     * @param attachmentFolderId    attachments folder id
     * @param configProps       soft properties from import config
     * @throws DfException on errors
     */
    private void importAttachments(IMessageArchiveInternal message, IDfId attachmentFolderId,
                                   IDfProperties configProps)
            throws DfException {
        if (DfLogger.getLogger(this).isInfoEnabled()) {
            DfLogger.getLogger(this).info("Inside importAttachments: ");
        }
        // A fresh import operation bound to the message's session is built for each message.
        IDfImportOperation importOp = new DfClientX().getImportOperation();
        importOp.setSession(message.getSession());

        // Sorting by position means nodes are added in attachment order 1, 2, 3 whatever order
        // addExternalAttachment was called in.
        Collections.sort(m_attachments);

        //
        // If there is a package, just import it; otherwise add
        // a node for each attachment file
        //
        IDfContentPackage importPkg = (IDfContentPackage) configProps.get("dco_import_package");
        // Without a content package, one node is added for each registered file, named after the
        // attachment and typed from soft properties.
        if (importPkg == null) {
            for (int i = 0; i < m_attachments.size(); i++) {
                AttachmentInfo ai = (AttachmentInfo) m_attachments.get(i);
                IDfImportNode importNode = (IDfImportNode) importOp.add(ai.m_fileLoc);
                importNode.setNewObjectName(ai.m_attachmentName);
                if (DfLogger.getLogger(this).isInfoEnabled()) {
                    DfLogger.getLogger(this).info("Handling attachment: [" + i + "] " + ai.m_attachmentName );
                }
                if (ai.m_formatName != null) {
                    importNode.setFormat(ai.m_formatName);
                }

                // The attachment_type soft property chooses the object type, with dm_document when
                // it is absent.
                String object_type = (configProps.getString("attachment_type") == null) ? "dm_document" : configProps.getString("attachment_type");
                importNode.setDocbaseObjectType(object_type);
                // Keeps the import from treating the node as an xml-type node.
                importNode.setXMLApplicationName("ignore");
            }
        } else {
            importOp.add(importPkg);
        }

        // The destination folder must be set before the fixup step, which copies it onto each
        // matched node.
        importOp.setDestinationFolderId(attachmentFolderId);

        // Match the import nodes to the expected attachments
        fixupMessageArchiveNodes(importOp);

        // When execute reports failure, only the first recorded error is used: the message id of
        // its exception becomes the thrown DfException's message.
        if (!importOp.execute()) {
            if (DfLogger.getLogger(this).isInfoEnabled()) {
                DfLogger.getLogger(this).info("Import Operation failed ");
            }
            IDfList errs = importOp.getErrors();
            IDfOperationError err1 = (IDfOperationError) errs.get(0);

            if (DfLogger.getLogger(this).isInfoEnabled()) {
                DfLogger.getLogger(this).info("Error Message: " + err1.getException().getMessageId());
            }
            throw new DfException(err1.getException().getMessageId());
        }
        // The newly created objects are linked to the message by matching their names against the
        // stored attachment rows.
        updateAttachmentData(message, importOp.getNewObjects());
    }

    /**
     * Returns on-disk attachment file name.
     *
     * @param attachmentPosition attachment position in the list
     * @return On-disk attachment file name.
     */
    private String getOnDiskAttachmentFileName(int attachmentPosition) {
        // Returns the last path segment of the registered location, for example "report.pdf" for
        // "/tmp/x/report.pdf"; a position missing from the map yields null and a
        // NullPointerException.
        File fileLoc = new File(((AttachmentInfo) m_attachmentPositionMap.get(attachmentPosition)).m_fileLoc);
        return fileLoc.getName();
    }

    /**
     * Match the import nodes to the expected attachments, removing nodes that match none.
     *
     * @param importOp import op.
     * @throws DfException on errors, or when an attachment has no matching node
     */
    private void fixupMessageArchiveNodes(IDfImportOperation importOp) throws DfException {

        // Root nodes of the operation; nodes that match no attachment are removed from this list
        // below.
        IDfList opNodes = importOp.getRootNodes();

        // A working copy: each match removes its attachment, so whatever remains at the end had no
        // node.
        List attInfoWhoseNodesNotYetFound = new ArrayList(m_attachments);
        Map<AttachmentInfo, IDfImportNode> attInfoToImportNodeMap = new HashMap<AttachmentInfo, IDfImportNode>();

        // A snapshot taken before removals so the diagnostic dump can show every node originally
        // present.
        IDfList originalListOfNodes = new DfList(opNodes);

        String attachFilePath;
        // Iterating backwards keeps remove(i) from shifting nodes that have not been visited yet.
        for (int i = opNodes.getCount() - 1; i >= 0; i--) {

            IDfImportNode node = (IDfImportNode) opNodes.get(i);
            attachFilePath = node.getFilePath();

            String properFilename = null;

            // Also backwards, so remove(j) followed by break leaves the list consistent.
            for (int j = attInfoWhoseNodesNotYetFound.size()-1; j >= 0; j--) {

                AttachmentInfo att = (AttachmentInfo) attInfoWhoseNodesNotYetFound.get(j);

                // A node with a null file path matches the first attachment checked, the last one
                // left; otherwise File.equals compares the pathname strings without normalizing,
                // so "/tmp/a.pdf" matches "/tmp/a.pdf" but not "/tmp/./a.pdf".
                if(attachFilePath == null || new File(attachFilePath).equals(new File(att.m_fileLoc))) {
                    if (DfLogger.getLogger(this).isInfoEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("AttachmentPath")
                                .append(EQUALS_SYMBOL)
                                .append(attachFilePath == null ? NULL_VALUE : attachFilePath)
                                .append(COMMA_SYMBOL)
                                .append("AttachmentName")
                                .append(EQUALS_SYMBOL)
                                .append(att.m_attachmentName);
                        DfLogger.getLogger(this).info(sb.toString());
                    }

                    properFilename = att.m_attachmentName;

                    attInfoWhoseNodesNotYetFound.remove(j);
                    attInfoToImportNodeMap.put(att, node);
                    break;
                }
            }

            // A matched node is renamed to the attachment name and sent to the operation's
            // destination folder; an unmatched node is dropped from the import.
            if(properFilename != null) {
                node.setNewObjectName(properFilename);
                node.setDestinationFolderId(importOp.getDestinationFolderId());
            } else {
                if (DfLogger.getLogger(this).isInfoEnabled()) {
                    DfLogger.getLogger(this).info("Removing attachment: " + attachFilePath);
                }
                opNodes.remove(i);
            }
        }

        // Any attachment left without a node stops the import before execute: the full state is
        // logged at fatal level, then an exception with the bundle message is thrown.
        if (attInfoWhoseNodesNotYetFound.size() > 0) {
            String errorMessage = MailMessageConstants.MESSAGINGAPP_RESOURCE_BUNDLE
                    .getString("IMPORT_ERROR_MATCHING_NODE_FOR_ATTACHMENT_NOT_FOUND");
            DfLogger.getLogger(this).fatal(errorMessage);
            dumpCompleteState(attInfoWhoseNodesNotYetFound, attInfoToImportNodeMap, originalListOfNodes);
            throw new DfException(errorMessage);
        }
    }

    /**
     * Logs, in order, the original node paths, the matches found, and the attachments still
     * unmatched.
     */
    private void dumpCompleteState(List attInfoWhoseNodesNotYetFound, Map<AttachmentInfo, IDfImportNode> attInfoToImportNodeMap, IDfList originalListOfNodes) throws DfException {
        dumpInitiallyAvailableNodeInfo(originalListOfNodes);
        dumpNodeToAttachmentInfoMapping(attInfoToImportNodeMap);
        dumpAttInfoWhoseNodeNotYetFound(attInfoWhoseNodesNotYetFound);
    }

    /**
     * Errors while reading node paths are logged rather than thrown, so the caller still reaches
     * its own exception.
     */
    private void dumpInitiallyAvailableNodeInfo(IDfList originalListOfNodes) {
        try {
            List<String> filePathsFromOriginalNodeList = getNodeFilePaths(originalListOfNodes);
            for(int i = 0; i < filePathsFromOriginalNodeList.size(); i++) {
                String nodeFilePath = filePathsFromOriginalNodeList.get(i);
                StringBuilder sb = new StringBuilder();
                // The heading is added only to the first entry; each entry is logged as its own
                // fatal record.
                if(i == 0) {
                    sb.append(NEWLINE_CHAR)
                            .append(LIST_OF_INITIALLY_AVAILABLE_NODE_FILE_PATHS);
                }
                sb.append(NEWLINE_CHAR)
                        .append(OPEN_BRACKET)
                        .append(i+1)
                        .append(CLOSE_BRACKET)
                        .append(getStringValidForLogging(nodeFilePath));
                sb.append(NEWLINE_CHAR)
                        .append(BYTE_REPRESENTATION)
                        .append(EQUALS_SYMBOL)
                        .append(getNodeFilePathInBytes(nodeFilePath));

                DfLogger.getLogger(this).fatal(sb.toString());
            }
        } catch (DfException dfe) {
            DfLogger.getLogger(this).fatal(ERROR_WHILE_TRYING_TO_FETCH_AVAILABLE_NODE_INFO, dfe);
        }
    }

    /**
     * Lists the UTF-8 bytes as signed decimals, so "é" logs as " [-61, -87] "; this shows byte
     * differences between paths that print alike.
     */
    private StringBuilder getNodeFilePathInBytes(String nodeFilePath) {
        StringBuilder byteBuffer = new StringBuilder(OPEN_BRACKET);
        try {
            byte[] nodeFilePathByteInfo = nodeFilePath.getBytes("utf-8");
            int length = nodeFilePathByteInfo.length;
            for (int j = 0; j < length; j++) {
                byteBuffer.append(nodeFilePathByteInfo[j]);
                if (j + 1 < length) {
                    byteBuffer.append(COMMA_SYMBOL);
                }
            }
        } catch (UnsupportedEncodingException uee) {
            byteBuffer.append(STR_TO_BYTE_CONVERSION_ERROR_MSG);
        }
        byteBuffer.append(CLOSE_BRACKET);
        return byteBuffer;
    }

    /**
     * HashMap iteration order is unspecified, so the mapping lines may appear in any order.
     */
    private void dumpNodeToAttachmentInfoMapping(Map<AttachmentInfo, IDfImportNode> attInfoToImportNodeMap) throws DfException {
        int i = 0;
        for(Map.Entry<AttachmentInfo,IDfImportNode> entry : attInfoToImportNodeMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            if(i == 0) {
                sb.append(NEWLINE_CHAR)
                        .append(NODE_TO_ATT_INFO_MAPPING_MSG);
            }
            AttachmentInfo attachmentInfo = entry.getKey();
            IDfImportNode importNode = entry.getValue();
            String completeAttachmentInformation = attachmentInfo.toString();
            String nodeFilePath = importNode.getFilePath();
            if(nodeFilePath == null) {
                nodeFilePath = NULL_VALUE;
            }

            sb.append(NEWLINE_CHAR)
                    .append(OPEN_BRACKET)
                    .append(getStringValidForLogging(completeAttachmentInformation))
                    .append(CLOSE_BRACKET)
                    .append(MAPPED_TO)
                    .append(OPEN_BRACKET)
                    .append(getStringValidForLogging(nodeFilePath))
                    .append(CLOSE_BRACKET);
            DfLogger.getLogger(this).fatal(sb.toString());
            i++;
        }
    }

    private void dumpAttInfoWhoseNodeNotYetFound(List attInfoWhoseNodesNotYetFound) {
        for(int j = 0; j < attInfoWhoseNodesNotYetFound.size(); j++) {
            StringBuilder sb = new StringBuilder();
            if(j == 0)
                sb.append(NEWLINE_CHAR)
                        .append(INFO_ABOUT_EXT_ATTS_WHOSE_MATCHING_NODES_NOT_FOUND);
            AttachmentInfo attachmentInfo = (AttachmentInfo) attInfoWhoseNodesNotYetFound.get(j);
            sb.append(NEWLINE_CHAR)
                    .append(OPEN_BRACKET)
                    .append(j+1)
                    .append(CLOSE_BRACKET)
                    .append(getStringValidForLogging(attachmentInfo.toString()));
            DfLogger.getLogger(this).fatal(sb.toString());
        }
    }

    /**
     * Null becomes NULL; any other value is quoted with inner quotes doubled, so it's logs as
     * 'it''s'.
     */
    private String getStringValidForLogging(String string) {
        return string == null ?
            NULL_VALUE :
            new StringBuilder()
                        .append(SINGLE_QUOTE)
                        .append(string.replaceAll(SINGLE_QUOTE,ESCAPE_SINGLE_QUOTE))
                        .append(SINGLE_QUOTE)
                .toString();
    }

    /**
     * Collects each node's file path in list order, with NULL for a missing path.
     */
    private List<String> getNodeFilePaths(IDfList nodeList) throws DfException {

        List<String> nodeFilePathList = new ArrayList<String>();
        String attachFilePath;
        for (int i = 0; i < nodeList.getCount(); i++) {
            IDfImportNode node = (IDfImportNode) nodeList.get(i);
            attachFilePath = node.getFilePath();
            if(attachFilePath == null)
                attachFilePath = NULL_VALUE;
            nodeFilePathList.add(attachFilePath);
        }

        return nodeFilePathList;
    }


    /**
     * Update the newly import embedded message attachment
     *
     * @param message    message
     * @param newObjects imported attachments
     * @throws DfException errors updating database
     */
    private void updateEmbeddedAttachmentData(IMessageArchiveInternal message, IDfList newObjects) throws DfException {

        // Adds a relation for each object whose content type is not emcmf, with single quotes in
        // its name doubled.
        for (int i = 0; i < newObjects.getCount(); i++) {
            IDfSysObject attachmentObject = (IDfSysObject) newObjects.get(i);
            String attachmentName = attachmentObject.getObjectName().replaceAll("'", "''");
            IDfSession session = message.getSession();
            if (!attachmentObject.getContentType().equals("emcmf"))
                AttachmentTable.addAttachmentRelations(session, attachmentObject.getObjectId(), message.getObjectId(),
                    attachmentName);
        }
    }

    /**
     * Update the newly import attachments data
     *
     * @param message    message
     * @param newObjects imported attachments
     * @throws DfException errors updating database
     */
    private void updateAttachmentData(IMessageArchiveInternal message, IDfList newObjects) throws DfException {

        if (DfLogger.getLogger(this).isInfoEnabled()) {
            DfLogger.getLogger(this).info("Inside updateAttachmentData");
        }
        IDfCollection col = null;
        IDfSession session = message.getSession();
        // A mutable copy so that each imported object is linked to at most one attachment row.
        List unprocessedAttachmentObjects = Util.toObjList(newObjects);

        // Reads every stored attachment row of this message to pair its position with an imported
        // object by name.
        String qStr = "select * from dm_message_attachment where " + "message_object_id='" + message.getObjectId() + "'";
        IDfQuery q = new DfQuery(qStr);
        try {
            col = q.execute(session, IDfQuery.DF_QUERY);
            while (col.next()) {
                int attachmentPosition = col.getInt("attachment_position");
                String attachmentName = col.getString("attachment_name");

                if (DfLogger.getLogger(this).isInfoEnabled()) {
                    DfLogger.getLogger(this).info("Processing " + attachmentName);
                }
                // Takes the first unprocessed object whose object name equals the row's
                // attachment_name; removing it and breaking at once keeps the loop from touching
                // the list after the change.
                for (Object unprocessedAttachmentObject : unprocessedAttachmentObjects) {
                    IDfSysObject attachmentObject = (IDfSysObject) unprocessedAttachmentObject;
                    if (attachmentName.equals(attachmentObject.getObjectName())) {
                        // The relation records the on-disk file name registered for that position,
                        // not the attachment_name from the row.
                        AttachmentTable.addAttachmentRelations(
                                session,
                                attachmentObject.getObjectId(),
                                message.getObjectId(),
                                getOnDiskAttachmentFileName(attachmentPosition),
                                attachmentPosition);
                        unprocessedAttachmentObjects.remove(attachmentObject);
                        break;
                    }

                }
            }
        } finally {
            if (col != null)
                col.close();
        }
    }



    /**
     * Create the attachments folder, if necessary.
     *
     * @param message        the parent message
     * @param msgData        the parent message's data
     * @param config         the import configuration
     * @return IDfId of the attachments folder
     * @throws DfException thrown on error
     */
    public IDfId createAttachmentsFolder(IMessageArchive message, IMessageArchiveData msgData, IMessageImportConfig config) throws DfException {
        // A message without attachments gets no folder; the null id makes doImportMessage skip the
        // attachment import.
        if (msgData.getAttachmentCount() == 0)
            return DfId.DF_NULLID;
        return DocbaseSpecificFactory.getAttachmentsManager(((IDfSysObject) message).getObjectSession())
                .createFolder((IMessageArchiveInternal) message, "dm_attachments_folder");
    }


    /**
     * One registered external attachment; ordering and equality rest on its position alone.
     */
    private static class AttachmentInfo implements Comparable {
        String m_fileLoc;
        String m_formatName;
        int m_attachmentPos;
        String m_attachmentName;
        String m_attachmentType;
        String m_contentId;
        /**
         * Set to false by the constructor and not changed here.
         */
        boolean m_fIsInline;

        AttachmentInfo(String fileLoc, String formatName, String pageModifier, String attachmentName, String attachmentType, String sContentId) {
            m_fileLoc = fileLoc;
            m_formatName = formatName;
            // Parses the digits after the prefix, for example 12 from "attach_12".
            m_attachmentPos = Integer.parseInt(pageModifier.substring(PAGE_MODIFIER_ATTACHMENT.length()));
            m_attachmentName = attachmentName;
            m_attachmentType = attachmentType;
            m_contentId = sContentId;
            m_fIsInline = false;
        }

        /**
         * Orders ascending by position; comparing explicitly avoids the overflow a subtraction
         * could cause.
         */
        public int compareTo(Object o) {
            int otherVal = ((AttachmentInfo) o).m_attachmentPos;
            return (m_attachmentPos < otherVal) ? -1 : ((m_attachmentPos == otherVal) ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttachmentInfo that = (AttachmentInfo) o;
            // Two entries with the same position are equal whatever their other fields hold.
            return (this.compareTo(that) == 0);
        }

        @Override
        public int hashCode() {
            int result;
            result = (m_fileLoc != null ? m_fileLoc.hashCode() : 0);
            result = 31 * result + (m_formatName != null ? m_formatName.hashCode() : 0);
            result = 31 * result + m_attachmentPos;
            result = 31 * result + (m_attachmentName != null ? m_attachmentName.hashCode() : 0);
            result = 31 * result + (m_attachmentType != null ? m_attachmentType.hashCode() : 0);
            result = 31 * result + (m_contentId != null ? m_contentId.hashCode() : 0);
            result = 31 * result + (m_fIsInline ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AttachmentInfo")
                    .append(OPEN_BRACKET)
                    .append("FileLocation")
                    .append(EQUALS_SYMBOL)
                    .append(m_fileLoc)
                    .append(COMMA_SYMBOL)
                    .append("FormatName")
                    .append(EQUALS_SYMBOL)
                    .append(m_formatName)
                    .append(COMMA_SYMBOL)
                    .append("AttachmentPosition")
                    .append(EQUALS_SYMBOL)
                    .append(m_attachmentPos)
                    .append(COMMA_SYMBOL)
                    .append("AttachmentType")
                    .append(EQUALS_SYMBOL)
                    .append(m_attachmentType)
                    .append(COMMA_SYMBOL)
                    .append("ContentId")
                    .append(EQUALS_SYMBOL)
                    .append(m_contentId)
                    .append(COMMA_SYMBOL)
                    .append("IsInline")
                    .append(EQUALS_SYMBOL)
                    .append(m_fIsInline)
                    .append("]");
            return sb.toString();
        }
    }
}
