/*
 * Imports, exports, looks up and edits mail messages stored in a single repository, and reports
 * every failure as a MessageArchiveException. All import forms (URL, stream, file path, byte
 * array) end in importMsg; stream and byte input are first written to a temp file, which is
 * deleted afterwards. All export forms end in exportMessage, which returns a file path that the
 * other forms turn into a URL, a stream or a byte array. The editing methods share one order of
 * steps: begin a session-manager transaction, get a session, open a scope if scoping is supported,
 * resolve the message, change it, end the scope and commit, then always call cleanupSession from
 * finally. Import picks an archiving or collaboration handler from its config flag, while export
 * picks one from the stored object.
 */
package com.seldevia.services.message.impl;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfScope;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.message.common.DocbaseSpecificFactory;
import com.seldevia.message.common.EmailAddressManager;
import com.seldevia.message.common.MailMessageConstants;
import com.seldevia.message.common.ManifestInfo;
import com.seldevia.message.common.Util;
import com.seldevia.message.parser.IDataHandler;
import com.seldevia.message.parser.impl.BinaryDataHandler;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IMessageService;
import com.seldevia.services.message.IMessageServiceForCOM;
import com.seldevia.services.message.IMessagingFactory;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Every session comes from getSessionManager for getDocbaseName, so the module must be bound to a
 * session manager and repository before any operation runs.
 */
public class MessageService extends DfSingleDocbaseModule implements IMessageServiceForCOM, IMessageService, IDfModule {

    public MessageService() {
        super();
    }

    public MessageService(IDfSessionManager sMgr, String docbaseName) {
        // Binds this instance to the given session manager and repository name through init; the
        // no-argument constructor does not call init.
        init(sMgr, docbaseName);
    }

    /**
     * Shared teardown called from every finally block, so it runs on success and on failure: it
     * ends the scope, releases the session and rolls back any open transaction, in that order.
     */
    private void cleanupSession(IDfSession session, IDfScope scope) throws MessageArchiveException {
        try {
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                // The scope is ended only while it is still the current one. Callers that already
                // ended it pass null, so it is not ended twice. A scope left open by an exception
                // is closed before the session is released.
                if (scope != null && session.getSessionScopeManager().getCurrentScope() == scope) {
                    session.getSessionScopeManager().endScope();
                }
            }
            if (session != null) {
                releaseSession(session);
            }
            // abort the transaction if active
            if (getSessionManager().isTransactionActive()) {
                // Each transactional operation reaches this through finally, so a transaction that
                // an exception left open before commitTransaction is aborted here.
                getSessionManager().abortTransaction();
            }
        } catch (Throwable t) {
            // Even teardown failures reach the caller as MessageArchiveException, and they replace
            // any exception already propagating from the caller's catch block.
            throw convertToMessageArchiveException(t);
        }
    }

    static {
        // the static block will get executed once when the class is loaded.
        ManifestInfo.showJarManifest(MessageService.class);
    }

    public IMessageIdentities importMessageURL(URL emcmfFile, IMessageImportConfig config) throws MessageArchiveException {
        return importMsg(emcmfFile, config);
    }

    public IMessageIdentities importMessageStream(InputStream emcmfStream, IMessageImportConfig config)
            throws MessageArchiveException {
        // importMsg only accepts a URL, so the stream is first copied to a temp file, which is
        // deleted once the import ends.
        File importTempFile = null;
        try {
            importTempFile = File.createTempFile("import_tmp_", ".emcmf");
            // The whole stream is written to disk before importMsg starts, because importMsg reads
            // only from the file URL.
            Util.toFile(emcmfStream, importTempFile.getAbsolutePath());
            return importMsg(importTempFile.toURL(), config);
        } catch (IOException e) {
            throw convertToMessageArchiveException(e);
        } finally {
            if (importTempFile != null) {
                // Runs whether the import returned or threw, so the temp copy is removed in both
                // cases; a failed createTempFile leaves the variable null and skips the delete.
                importTempFile.delete();
            }
        }
    }

    /**
     * Import mail message.
     * 
     * @param emcmfFilePath
     * @param config
     * @return mail message Identities
     * @throws MessageArchiveException
     * 
     */
    public IMessageIdentities importMessageFile(String emcmfFilePath, IMessageImportConfig config)
            throws MessageArchiveException {
        // The isInfoEnabled guard keeps the string concatenation from being built when info
        // logging is off.
        if (DfLogger.getLogger(this).isInfoEnabled()) {
            DfLogger.getLogger(this).info("MessageService.importMessageFile begin: " + emcmfFilePath);
        }
        IMessageIdentities ids;
        try {
            // The path is turned into a file URL so it takes the same importMsg route as the other
            // import forms; File resolves a relative path against the working directory.
            ids = importMsg(new File(emcmfFilePath).toURL(), config);
        } catch (MalformedURLException e) {
            // Only a malformed URL is caught here; importMsg already wraps its own failures as
            // MessageArchiveException.
            throw convertToMessageArchiveException(e);
        }
        if (DfLogger.getLogger(this).isInfoEnabled()) {
            DfLogger.getLogger(this).info("MessageService.importMessageFile done: " + emcmfFilePath);
        }

        return ids;
    }

    public IMessageIdentities importMessageBytes(byte[] emcmfBytes, IMessageImportConfig config)
            throws MessageArchiveException {
        File importTempFile = null;
        try {
            importTempFile = File.createTempFile("import_tmp_", ".emcmf");
            // Same temp-file route as importMessageStream, except that the bytes are written in
            // one call through IOUtil. The file is deleted in finally after importMsg returns or
            // throws.
            IOUtil.writeContentToFileSystem(emcmfBytes, importTempFile.getAbsolutePath());
            return importMsg(importTempFile.toURL(), config);
        } catch (IOException e) {
            throw convertToMessageArchiveException(e);
        } finally {
            if (importTempFile != null) {
                importTempFile.delete();
            }
        }
    }

    public URL exportMessageURL(IMessageIdentities identities, IMessageExportConfig config)
            throws MessageArchiveException {
        try {
            String filePath = exportMessageFile(identities, config);
            // A null export path gives a null URL rather than an exception; any other failure,
            // including one already wrapped by exportMessage, is logged and rethrown as
            // MessageArchiveException.
            return filePath == null ? null : new File(filePath).toURL();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to export the msg as URL", t);
            throw convertToMessageArchiveException(t);
        }
    }

    public InputStream exportMessageStream(IMessageIdentities identities, IMessageExportConfig config)
            throws MessageArchiveException {
        try {
            // Opens the exported file directly, so the caller owns the returned stream and must
            // close it. The exported file itself stays in the output directory.
            return new FileInputStream(exportMessage(identities, config));
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to export the msg as Stream", t);
            throw convertToMessageArchiveException(t);
        }
    }

    public String exportMessageFile(IMessageIdentities identities, IMessageExportConfig config)
            throws MessageArchiveException {
        // Plain delegate; the returned path is whatever the chosen handler wrote under the
        // configured output directory.
        return exportMessage(identities, config);
    }

    public byte[] exportMessageBytes(IMessageIdentities identities, IMessageExportConfig config)
            throws MessageArchiveException {
        try {
            // Reads the entire exported file into memory, so the array size equals the exported
            // file size.
            return IOUtil.toByteArray(new FileInputStream(exportMessage(identities, config)));
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to export the msg as Bytes", t);
            throw convertToMessageArchiveException(t);
        }
    }

    public IMessagingFactory getMessagingFactory() throws MessageArchiveException {
        // Returns the shared factory instance; the copy and address methods below use it to build
        // identities and address holders.
        return MessagingFactory.getInstance();
    }

    public void deleteMessage(IMessageIdentities identities) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            // The cast to IDfSysObject is needed for destroy, which IMessageArchive does not
            // declare.
            IDfSysObject messageSObj = (IDfSysObject) getMessageArchiveObject(identities, session);
            // A message that does not resolve is skipped without an error. Deleting a message that
            // is already gone therefore commits an empty transaction and returns normally, unlike
            // the other editing methods, which throw "Message not found".
            if (messageSObj != null) {
                messageSObj.destroy();
            }

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                // Clearing scope tells cleanupSession that it was already ended here, so the
                // finally block only releases the session.
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to delete the msg", t);
            throw convertToMessageArchiveException(t);
        } finally {
            // Runs after commit on success. After a failure it also aborts the transaction that
            // was left open.
            cleanupSession(session, scope);
        }
    }

    @Deprecated
    public boolean isMessagePresent(IMessageIdentities identities) throws MessageArchiveException {
        // Deprecated alias kept for callers of the old name; the behaviour is identical to
        // isMessageExists.
        return isMessageExists(identities);
    }

    public boolean isMessageExists(IMessageIdentities identities) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // Read-only check: it uses getSession from the base module and starts no transaction,
            // unlike the editing methods, which call getNewSession inside a transaction.
            session = getSession();
            if (DfLogger.getLogger(this).isDebugEnabled()) {
                DfLogger.getLogger(this).debug("Session == " + session.getSessionId());
            }

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }

            String msgId = identities.getMessageId();
            // A null or empty message id is rejected. The throw is inside try, so the catch passes
            // it on unchanged through convertToMessageArchiveException and finally still cleans
            // up.
            if (msgId == null || msgId.length() == 0) {
                throw new MessageArchiveException("invalid message id passed in for isMessagePresent");
            } else {
                // A fresh identities object built from the message id alone means the lookup
                // ignores any object id on the caller's object, and resolve does not change the
                // caller's object.
                IMessageIdentities newIds = new MessageIdentities(identities.getMessageId());
                newIds.resolve(session);
                IDfId objectId = newIds.getObjectId();
                if (DfLogger.getLogger(this).isDebugEnabled()) {
                    DfLogger.getLogger(this).debug("is msg present, object id: " + objectId);
                }
                // True only when resolution produced an id that is both non-null and not the
                // repository null id; either empty form counts as absent.
                return !(objectId == null || objectId.isNull());
            }
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to verify is msg present or not", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Adds route entries to the stored message inside one transaction; the list is passed to the
     * message object as given.
     */
    public void addMessageRouteData(IMessageIdentities identities, IDfList routeDataList)
            throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            // An unresolved message becomes a DfException here, which the catch wraps into
            // MessageArchiveException with the same message.
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.addRouteData(routeDataList);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to add message route data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Mirror of addMessageRouteData that calls removeRouteData; the same transaction, scope and
     * not-found rules apply.
     */
    public void removeMessageRouteData(IMessageIdentities identities, IDfList routeDataList)
            throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.removeRouteData(routeDataList);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to remove message route data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Attaches user data to one route entry of the message, picked by email address id and route
     * type; the entry lookup and the meaning of routeType are left to addRouteUserData.
     */
    public void addRouteUserData(IMessageIdentities identities, String emailAddressId, int routeType,
            IMessageRouteUserData routeUserData) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.addRouteUserData(emailAddressId, routeType, routeUserData);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to add message route data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Adds message-level user data under the shared transaction pattern; an unresolved message
     * throws before any change is made.
     */
    public void addMessageUserData(IMessageIdentities identities, IDfList userDataList) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.addUserData(userDataList);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to add message route data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Same pattern, but calls updateUserData, so the listed entries are handed to the message for
     * updating rather than added.
     */
    public void updateMessageUserData(IMessageIdentities identities, IDfList userDataList)
            throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.updateUserData(userDataList);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to update message user data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Same pattern again with removeUserData; the log text on failure is shared with the add
     * methods.
     */
    public void removeMessageUserData(IMessageIdentities identities, IDfList userDataList)
            throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getNewSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            msgObj.removeUserData(userDataList);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to add message route data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    @SuppressWarnings("deprecation")
    public IMessageIdentities copyMessage(IMessageIdentities identities, String targetFolder)
            throws MessageArchiveException {
        IMessageIdentities newMessageIdentities = null;
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }

            // getMessageArchiveObject also resolves the identities in place, so
            // identities.getObjectId below reads the resolved id rather than only what the caller
            // supplied.
            IMessageArchive messageArchive = getMessageArchiveObject(identities, session);
            if (messageArchive == null) {
                throw new DfException("Message not found: " + identities.getMessageId() + " objectId: "
                        + identities.getObjectId());
            }

            // A copy operation holding a single object, bound to this session so the copy is part
            // of the open transaction.
            IDfCopyOperation operation = new DfClientX().getCopyOperation();
            operation.setSession(session);
            IDfSysObject sysObject = (IDfSysObject) session.getObject(identities.getObjectId());
            operation.add(sysObject);
            // The target folder is given as a repository path and is turned into a folder id here.
            IDfId targetFolderId = session.getObjectByPath(targetFolder).getObjectId();
            operation.setDestinationFolderId(targetFolderId);

            // When execute fails, only the first error is reported, and its exception's message id
            // becomes the DfException message.
            if (!operation.execute()) {
                IDfList errs = operation.getErrors();
                IDfOperationError err1 = (IDfOperationError) errs.get(0);
                throw new DfException(err1.getException().getMessageId());
            }
            // Exactly one object was added, so the first new object is the copy.
            IDfSysObject newObject = (IDfSysObject) operation.getNewObjects().get(0);
            IDfId newObjectId = newObject.getObjectId();

            // The message id is read from the copy, so the returned identities describe the new
            // object and not the source.
            String messageId = ((IMessageArchive) newObject).getMessageData().getMessageId();
            IMessagingFactory messageFactory = getMessagingFactory();
            newMessageIdentities = messageFactory.createMessageIdentities(newObjectId, messageId);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("Failed to copy the message", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
        // Reached only on success, since every failure path throws.
        return newMessageIdentities;
    }

    public void moveMessage(IMessageIdentities identities, String targetFolder) throws MessageArchiveException {

        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }

            IMessageArchive messageArchive = getMessageArchiveObject(identities, session);
            if (messageArchive == null) {
                throw new DfException("Message not found: " + identities.getMessageId() + " objectId: "
                        + identities.getObjectId());
            }
            // The move itself is delegated to the archive object, given the target folder as
            // passed in.
            messageArchive.doMoveMessage(targetFolder);

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("Failed to move the message", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    @Deprecated
    public void addMessageFolderLink(IMessageIdentities identities, String folderSpec)
            throws MessageArchiveException {
        // Deprecated alias for linkMessage.
        linkMessage(identities, folderSpec);
    }

    public void linkMessage(IMessageIdentities identities, String folderSpec) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }

            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            IDfSysObject sysObj = (IDfSysObject) msgObj;
            // The link is stored only by the save that follows, and it becomes permanent when the
            // transaction commits.
            sysObj.link(folderSpec);
            sysObj.save();

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to link message", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    @Deprecated
    public void removeMessageFolderLink(IMessageIdentities identities, String folderSpec)
            throws MessageArchiveException {
        // Deprecated alias for unlinkMessage.
        unlinkMessage(identities, folderSpec);
    }

    public void unlinkMessage(IMessageIdentities identities, String folderSpec) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // start the transaction
            getSessionManager().beginTransaction();

            session = getSession();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            IMessageArchive msgObj = getMessageArchiveObject(identities, session);
            if (msgObj == null)
                throw new DfException("Message not found");

            IDfSysObject sysObj = (IDfSysObject) msgObj;
            // Removes the message from the given folder and saves inside the transaction, so an
            // abort in cleanupSession undoes the unlink.
            sysObj.unlink(folderSpec);
            sysObj.save();

            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to remove message link", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    public void addMessageAddress(IDfList mailAddressList) throws MessageArchiveException {
        IDfSession session = null;
        IDfScope scope = null;
        try {
            // The session is taken before the empty-list check. The early return still goes
            // through finally, which releases it.
            session = getNewSession();

            if (mailAddressList == null || mailAddressList.getCount() == 0) {
                return;
            }

            int count = mailAddressList.getCount();
            IMessagingFactory factory = getMessagingFactory();
            // Entries are collected in a set, so the later duplicate removal and save work on a
            // collection without repeated elements.
            Set<IMessageAddressData> emailAddressEntriesToBeSaved = new HashSet<IMessageAddressData>();
            for (int i = 0; i < count; i++) {
                // Each caller entry is copied into a new factory-made holder that carries only the
                // address and the address id.
                IMessageAddressData data = (IMessageAddressData) mailAddressList.get(i);
                IMessageAddressData addressData = factory.createMessageAddressData();
                addressData.setAddress(data.getAddress());
                addressData.setAddressId(data.getAddressId());
                emailAddressEntriesToBeSaved.add(addressData);
            }
            // The address manager is chosen per repository name, so each repository gets its own
            // manager.
            EmailAddressManager emailAddressManager = DocbaseSpecificFactory.getEmailAddressManager(getDocbaseName());
            // start the transaction
            getSessionManager().beginTransaction();
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                scope = session.getSessionScopeManager().beginScope(false);
            }
            // Duplicates are removed against the repository first, so the save that follows writes
            // only what remains in the set.
            emailAddressManager.removeDuplicateEmailAddresses(session, emailAddressEntriesToBeSaved);
            emailAddressManager.saveEmailAddressTableEntries(session, emailAddressEntriesToBeSaved);
            if (MailMessageUtil.doesDocbaseSupportScoping(session)) {
                session.getSessionScopeManager().endScope();
                scope = null;
            }
            // end the transaction
            getSessionManager().commitTransaction();
            // Address ids are cached only after the commit. An exception before this point leaves
            // the cache unchanged.
            emailAddressManager.cacheEmailAddressIds(emailAddressEntriesToBeSaved);
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to add message address data", t);
            throw convertToMessageArchiveException(t);
        } finally {
            cleanupSession(session, scope);
        }
    }

    /**
     * Import mail message.
     * 
     * @param messageData
     * @param messageImportConfig
     * @return message identities of the message imported
     * @throws MessageArchiveException
     */
    private IMessageIdentities importMsg(URL messageData, IMessageImportConfig messageImportConfig)
            throws MessageArchiveException {
        try {
            // Rejects a null config or a missing folder path before any parsing or repository
            // work.
            validateImportConfig(messageImportConfig);

            IDataHandler dataHandler = new BinaryDataHandler();
            // The message is read from the URL by the binary parser; nothing is read until
            // doParse.
            dataHandler.setInput(messageData, 0L, -1L);

            IMessageArchiveDataInternal mailMessageData = dataHandler.doParse();
            IDfSession session = null;
            try {
                // A short-lived session is used only to read the repository's message id length,
                // and it is released before the handler runs. The handler gets the session manager
                // and opens its own sessions.
                session = getNewSession();
                mailMessageData.setMessageIdLength(mailMessageData.getRepositoryMessageIdLength(session));
            } finally {
                cleanupSession(session, null);
            }
            // The configured folder path is added to the parsed data so the handler can file the
            // new object there.
            mailMessageData.addFolderPath(messageImportConfig.getFolderPath());

            Calendar receiveDate = mailMessageData.getReceiveDate();
            // The retention start is derived from the parsed receive date through Util.midnight in
            // the GMT zone, so it is independent of the local time zone.
            Calendar retentionStartDate = Util.midnight(receiveDate.getTime(), Util.GMT_ZONE);
            mailMessageData.setRetentionStartDate(retentionStartDate);

            IMailMessageHandler mailMessageHandler;
            // The config flag alone picks the handler: archiving when set, collaboration
            // otherwise.
            if (messageImportConfig.isArchiveMode()) {
                mailMessageHandler = new MailMessageHandlerForArchiving(getSessionManager(), getDocbaseName());
            } else {
                mailMessageHandler = new MailMessageHandlerForCollaboration(getSessionManager(), getDocbaseName());
            }
            IDfId objectId = mailMessageHandler.importMailMessage(mailMessageData, messageImportConfig);
            // The returned identities pair the saved object id with the message id taken from the
            // parsed message.
            IMessageIdentities identities = getMessagingFactory().createMessageIdentities(objectId,
                    mailMessageData.getMessageId());
            if (DfLogger.getLogger(this).isInfoEnabled()) {
                DfLogger.getLogger(this).info("mail message saved, the object id: " + objectId);
            }
            return identities;
        } catch (Throwable t) {
            if (DfLogger.getLogger(this).isDebugEnabled()) {
                // The failure is logged only when debug logging is enabled, while the exception is
                // always rethrown, wrapped if needed.
                DfLogger.getLogger(this).error("failed to import the msg", t);
            }
            throw convertToMessageArchiveException(t);
        }
    }

    private IMessageArchive getMessageArchiveObject(IMessageIdentities identities, IDfSession session)
            throws DfException {
        IMessageArchive msg = null;
        // resolve changes the identities the caller passed, so after this call the caller's object
        // carries the resolved object id.
        identities.resolve(session);

        IDfId objectId = identities.getObjectId();
        if (objectId != null && !objectId.isNull()) {
            msg = (IMessageArchive) session.getObject(objectId);
        }
        // Returns null when resolution yields no id or the null id. Each caller decides the
        // outcome: deleteMessage skips it and the other editing methods throw.
        return msg;
    }

    private String exportMessage(IMessageIdentities identities, IMessageExportConfig exportConfig)
            throws MessageArchiveException {
        try {
            // Rejects a null config or an empty output directory before any repository access.
            validateExportConfig(exportConfig);
            IMailMessageHandler mailMessageHandler;
            // The handler is chosen by the archive flag stored on the message itself, not by the
            // export config.
            if (isArchiveMode(identities)) {
                mailMessageHandler = new MailMessageHandlerForArchiving(getSessionManager(), getDocbaseName());
            } else {
                mailMessageHandler = new MailMessageHandlerForCollaboration(getSessionManager(), getDocbaseName());
            }
            // The handler writes the exported file and returns its path, which every public export
            // form builds on.
            String outputFilePath = mailMessageHandler.exportMailMessage(identities, exportConfig);
            DfLogger.getLogger(this).info("Retrieve Success: " + identities);
            return outputFilePath;
        } catch (Throwable t) {
            DfLogger.getLogger(this).error("failed to export the msg", t);
            throw convertToMessageArchiveException(t);
        }
    }

    private boolean isArchiveMode(IMessageIdentities ids) throws MessageArchiveException {
        boolean blnIsArchiveMode = false;
        IDfSession session = null;
        try {
            // A separate session used only to read the archive flag; it is released in finally and
            // opens no scope or transaction.
            session = getSession();

            ids.resolve(session);
            IDfId objectId = ids.getObjectId();
            // Both an unresolved id and a missing object are reported as "Message not found".
            if (objectId == null || objectId.isNull()) {
                throw new DfException("Message not found");
            }
            IMessageArchive messageArchive = (IMessageArchive) session.getObject(objectId);
            if (messageArchive == null) {
                throw new DfException("Message not found");
            }

            blnIsArchiveMode = messageArchive.isArchiveMessage();
        } catch (DfException e) {
            throw convertToMessageArchiveException(e);
        } finally {
            if (session != null)
                releaseSession(session);
        }
        return blnIsArchiveMode;
    }

    /**
     * Passes an existing MessageArchiveException through unchanged. Anything else is wrapped with
     * its own message and kept as the cause. For example, DfException("Message not found") becomes
     * a MessageArchiveException with message "Message not found" and the DfException as its cause.
     */
    private MessageArchiveException convertToMessageArchiveException(Throwable t) {
        if (!(t instanceof MessageArchiveException)) {
            return new MessageArchiveException(t.getMessage(), t);
        }
        return (MessageArchiveException) t;
    }

    private IDfSession getNewSession() throws DfException {
        // Opens a new session on the bound repository through the session manager, instead of
        // using getSession from the base module.
        return getSessionManager().newSession(getDocbaseName());
    }

    private void validateImportConfig(IMessageImportConfig importConfig) throws MessageArchiveException {
        if (importConfig == null) {
            String[] params = { "null import config" };
            throw new MessageArchiveException(
                    "MessageArchiveException::[EX_INVALID_IMPORT_CONFIG]error: The import config specified is invalid: {0}",
                    params);
        }

        // A null or empty folder path is rejected because importMsg adds it to the parsed message;
        // the failing field name is passed as the {0} parameter.
        if (importConfig.getFolderPath() == null || importConfig.getFolderPath().length() == 0) {
            String[] params = { "folder path" };
            throw new MessageArchiveException(
                    "MessageArchiveException::[EX_INVALID_IMPORT_CONFIG]error: The import config specified is invalid: {0}",
                    params);
        }
    }

    private void validateExportConfig(IMessageExportConfig exportConfig) throws MessageArchiveException {
        if (exportConfig == null) {
            String[] params = { "null export config" };
            throw new MessageArchiveException(
                    "MessageArchiveException::[EX_INVALID_EXPORT_CONFIG]error: The export config specified is invalid: {0}",
                    params);
        }

        // The output directory must be non-empty because the export handler writes its file there;
        // "output dir" fills the {0} parameter of the message.
        if (exportConfig.getOutputDirectory() == null || exportConfig.getOutputDirectory().length() == 0) {
            String[] params = { "output dir" };
            throw new MessageArchiveException(
                    "MessageArchiveException::[EX_INVALID_EXPORT_CONFIG]error: The export config specified is invalid: {0}",
                    params);
        }
    }

    public String getVersion() {
        // The version text is looked up under the VERSION key of the messaging resource bundle.
        return MailMessageConstants.MESSAGINGAPP_RESOURCE_BUNDLE.getString("VERSION");
    }
}
