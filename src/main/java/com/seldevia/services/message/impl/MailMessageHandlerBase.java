/*
 * Imports an email message archive into the repository and exports it back to files. Import runs
 * inside a session-manager transaction with up to five attempts. An ImportHelper fills the new
 * object's attributes, content, routing sets and attachment rows, and it recurses into embedded
 * messages through child handlers whose pending address and route entries are merged into the
 * parent's. performImport then saves those sets before the commit. Export either downloads a
 * migrated message's stored content page, or writes the primary content with appended
 * transient-data fields, its renditions and, recursively, its embedded messages. The m_session
 * field is shared state: each operation that sets it releases it and clears it in a finally block.
 */
package com.seldevia.services.message.impl;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfPathNotFoundException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfLightObject;
import com.seldevia.fc.client.IDfLocalTransaction;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfScope;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.fc.impl.util.StringUtil;
import com.seldevia.message.common.AttachmentTable;
import com.seldevia.message.common.ContainerFinder;
import com.seldevia.message.common.DocbaseSpecificFactory;
import com.seldevia.message.common.EmailAddressManager;
import com.seldevia.message.common.MessageRouteUserDataManager;
import com.seldevia.message.common.Pair;
import com.seldevia.message.common.RouteTable;
import com.seldevia.message.common.UserDataTable;
import com.seldevia.message.common.Util;
import com.seldevia.message.parser.IContentInfo;
import com.seldevia.message.parser.IDataHandler;
import com.seldevia.operations.impl.DfOpUtils;
import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageArchiveData;
import com.seldevia.services.message.IMessageArchiveDataForImport;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IRouteData;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;
import com.seldevia.services.message.internal.IMessageArchiveInternal;
import com.seldevia.services.message.internal.IUserDataInternal;
import com.seldevia.services.message.migrated.IMigratedMsgArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the archiving and the collaboration mail message handlers.
 * It imports a message archive with its attributes, content, routing
 * information, attachments and embedded messages, and exports it again.
 */
public abstract class MailMessageHandlerBase implements IMailMessageHandler
{
  /**
   * These entries will be stored in message addresss table when
   * a message archive get committed.
   */
  private Set m_emailAddressesToBeSaved;
  /**
   * Exposed so that a parent handler can merge the address entries gathered by a child handler for
   * an embedded message into its own set. The child never runs performImport itself, so these
   * entries would not be saved otherwise.
   */
  protected Set getEmailAddressesToBeSaved()
  {
    return m_emailAddressesToBeSaved;
  }

  /**
   * These entries will be stored in message route table when
   * a message archive get committed.
   */
  private Set m_RouteEntriesToBeSaved;
  /**
   * Read by a parent handler after a child import so that the child's route rows are saved
   * together with the parent's in one performImport call.
   */
  protected Set getRouteEntriesToBeSaved()
  {
    return m_RouteEntriesToBeSaved;
  }

  protected String m_docbaseName;
  protected IDfSessionManager m_sessionManager;
  /**
   * Holds the session of the operation that is running. Import, lookup, delete and export each set
   * it from the session manager and release it, then reset it to null in their finally blocks. The
   * null checks in importMailMessage's finally depend on that reset.
   */
  private IDfSession m_session;
  /**
   * Used by ImportHelper to build format recognizers when neither the extension lookup nor any
   * other source gives a format name.
   */
  private IDfClientX m_dfclientx;
  /**
   * Comes from DocbaseSpecificFactory for this repository name. It deduplicates and saves the
   * pending address set inside the transaction, and it caches the address ids once the commit has
   * succeeded.
   */
  private EmailAddressManager m_addressManager = null;
  /**
   * Joined with an attachment's content position to form the page modifier of its rendition. For
   * example, position 2 gives "attach_2".
   */
  private static final String PAGE_MODIFIER_ATTACHMENT = "attach_";
  /**
   * Name of the boolean export-config property that, when true, lets exportMailMessage take the
   * migrated-archive path.
   */
  private static final String MSG_CONTENT_PROCESSING_CLIENT_PREFERENCE_NAME
        = "enableMsgContentProcessing";

  /**
   * Default does nothing. Subclasses may override it.
   */
  @Override
  public void freeze(IMessageArchive message) throws DfException
  {
  }

  /**
   * Starts the session-manager transaction that wraps one import attempt. performImport and all
   * nested child imports work inside it.
   */
  private void beginTransaction() throws DfException
  {
    m_sessionManager.beginTransaction();
  }

  /**
   * Commits only when a transaction is active, so a call after the transaction has already ended
   * does nothing.
   */
  private void commitTransaction() throws DfException
  {
    if (m_sessionManager.isTransactionActive())
    {
      m_sessionManager.commitTransaction();
    }
  }

  /**
   * Runs in importMailMessage's finally block after every attempt. After a successful commit no
   * transaction is active, so the abort is skipped. After a failure it rolls back everything the
   * attempt wrote.
   */
  private void abortTransaction() throws DfException
  {
    if (m_sessionManager.isTransactionActive())
    {
      m_sessionManager.abortTransaction();
    }
  }

  /**
   * Do not throw an error if a file path exceeds the maximum allowed length
   * @param value
   */
  private void ignoreFilePathLengthErrorsIfSupported(boolean value)
  {
    // Has an effect only when MailMessageUtil reports that the client supports the setting.
    // Otherwise the call does nothing.
    if (MailMessageUtil.canIgnoreFilePathLengthErrors())
    {
      new DfClient().ignoreFilePathLengthErrors(value);
    }
  }

  /**
   * Imports the message inside a session manager transaction, so that a failed
   * import leaves no partial changes behind. The import is retried on deadlocks
   * and on duplicates in the route or address tables.
   *
   * @param messageArchiveData the email message object.
   * @return the email message object id.
   * @throws DfException
   */
  @Override
  public IDfId importMailMessage(IMessageArchiveDataForImport messageArchiveData,
                                 IMessageImportConfig importConfig) throws DfException, MessageArchiveException
  {
    // Variables for deadlock detection and retry mechanism.
    final int DEADLOCK_RETRY_COUNT = 5;

    // Each pass is one full import attempt. The catch block either throws, or it falls through so
    // the loop tries again. After five passes that all fell through, the exception below the loop
    // is thrown.
    for (int i = 0; i < DEADLOCK_RETRY_COUNT; i++) {
      // Stays null unless the message id already belongs to an archive flagged deleted. In that
      // case the stale object is destroyed after this attempt's cleanup, and the next pass imports
      // again.
      IDfId markDeletedObjId = DfId.DF_NULLID;
      try
      {
        // The transaction has to start before performImport acquires its session, so that every
        // write made through the session manager belongs to this attempt.
        beginTransaction();

        // The flag is switched on only around performImport and is switched off again right after
        // it. The finally block also switches it off, so a failed import does not leave it on.
        ignoreFilePathLengthErrorsIfSupported(true);
        IDfId objId = performImport(messageArchiveData,importConfig);
        ignoreFilePathLengthErrorsIfSupported(false);


        // The address ids are cached only after the commit succeeds, so ids from a rolled-back
        // attempt never reach the cache. The caching has to run before the finally block clears
        // the same set.
        commitTransaction();

        //If the above  commit succeeds, cache them
        m_addressManager.cacheEmailAddressIds(m_emailAddressesToBeSaved);

        return objId;
      }
      catch (DfException e)
      {
        //Check for deadlock and retry import for deadlock.
        IDfException expt = e;
        // Gathers the text of the whole chained exception. Database details such as table names or
        // deadlock markers may appear only in a nested exception.
        StringBuilder sb = new StringBuilder(expt.getMessage());

        while (expt.getNextException() != null)
        {
          expt = expt.getNextException();
          sb.append(expt.getMessage());
        }
        String message = sb.toString();

        // Duplicate route or address rows are checked first, then deadlocks, then a duplicate
        // archive row. Any other failure is wrapped and thrown. For example, a chain naming a
        // unique index on dm_message_route returns DUPLICATE_IN_ROUTE_TABLE, and the loop retries.
        int parseResult = parseUniqueConstraintViolation(message);
        // A duplicate route or address row is logged and then retried. The whole transaction is
        // rolled back in the finally block, so the next pass starts clean.
        if (parseResult == DUPLICATE_IN_ROUTE_TABLE ||
            parseResult == DUPLICATE_IN_EMAIL_ADDRESS_TABLE)
        {
          if (DfLogger.getLogger(this).isInfoEnabled())
          {
            DfLogger.getLogger(this).info("Inside unique constraint retry : " + message);
          }
        }
        else if (parseDeadlock(message) == true)
        {
          // A deadlock reported by the server is also only logged. The loop then retries the whole
          // import.
          if (DfLogger.getLogger(this).isInfoEnabled())
          {
            DfLogger.getLogger(this).info("Inside deadlock retry : " + message);
          }
        }
        else if (parseResult == DUPLICATE_IN_MAIL_MESSAGE_TABLE)
        {
          // The message id is already stored. The existing object's id and deleted flag decide
          // whether the import fails or the stale object is removed and the import retried.
          IDfId objectId = DfId.DF_NULLID;
          boolean blnIsDeleted = false;
          // When no row matches, this returns a null id with deleted set to false. That leads to
          // the "already exists" exception with a null id.
          Pair<IDfId, Boolean> pairObjectIdIsDeleted = getObjectIdIsDeletedPair(messageArchiveData.getMessageId());
          if (pairObjectIdIsDeleted != null)
          {
            objectId = pairObjectIdIsDeleted.first();
            blnIsDeleted = pairObjectIdIsDeleted.second();
          }

          // A live message with the same id is never replaced. The caller gets EX_MESSAGE_EXISTS
          // with the existing object id as its parameter.
          if(blnIsDeleted == false)
          {
            if (DfLogger.getLogger(this).isInfoEnabled())
            {
              DfLogger.getLogger(this).info(
                    "MessageArchiveException::[EX_MESSAGE_EXISTS]info: Message already exists - objectId: {0} " +
                          objectId + " ");
            }

            String params[] =
                  {objectId.toString()};
            throw new MessageArchiveException(
                  "MessageArchiveException::[EX_MESSAGE_EXISTS]info: Message already exists - objectId: {0} ", params);
          }
          else
          {
            // Deleting here would run inside the transaction that is about to be aborted. The id
            // is saved, and the delete runs after the finally block in its own local transaction.
            markDeletedObjId = objectId;
          }
        }
        else
        {
          // Any error that is neither a recognised duplicate nor a deadlock ends the import at
          // once, without further retries.
          if (DfLogger.getLogger(this).isInfoEnabled())
          {
            DfLogger.getLogger(this).info("Failed to import the msg: " + message);
          }
          throw new MessageArchiveException(e);
        }
      }
      finally
      {
        // Cleanup runs after success, after a retry decision and after a throw alike. It resets
        // the path flag, empties the pending address set, releases any session still held and
        // aborts a transaction that is still active.
        ignoreFilePathLengthErrorsIfSupported(false);
        // The set belongs to one attempt only. Clearing it keeps addresses from a failed pass out
        // of the next one, because handleRoutingInfo builds a fresh set on each pass.
        if(this.m_emailAddressesToBeSaved != null)
            this.m_emailAddressesToBeSaved.clear();
        if (m_session != null)
        {
          m_sessionManager.release(m_session);
        }
        // The abort comes after the session release. On the success path the transaction has
        // already been committed, so this step does nothing there.
        abortTransaction();
      }
      // Runs outside the try, after the aborted transaction has ended, so the destroy commits on
      // its own before the next attempt imports the message again.
      if (!markDeletedObjId.isNull())
      {
        deleteMessage(markDeletedObjId);
      }
    }

    // Reached only when all five attempts ended in a deadlock or a duplicate route or address row,
    // or when each attempt removed a deleted duplicate.
    throw new MessageArchiveException("Failed to import message after retries");
  }

  /**
   * Reads the archive that owns a message id, together with its i_is_deleted flag. The default
   * pair (null id, false) is returned when no row matches. Only the first row of the result is
   * used.
   */
  private Pair<IDfId, Boolean> getObjectIdIsDeletedPair(String strMessageId) throws DfException
  {
    Pair<IDfId, Boolean> pairObjectIdIsDeleted = new Pair<IDfId, Boolean>(DfId.DF_NULLID, Boolean.FALSE);
    // Takes its own session and releases it and clears the field in finally. By the time the catch
    // block of importMailMessage calls this, performImport has already released the import
    // session.
    m_session = m_sessionManager.getSession(m_docbaseName);
    try
    {
      // single quotes in the message id are doubled for the DQL literal
      String strQuery = "select r_object_id, i_is_deleted from dm_message_archive(deleted) where message_id = '" +
            String.valueOf(strMessageId).replace("'", "''") + "' ";
      IDfQuery query = new DfQuery(strQuery);
      IDfCollection results = query.execute(m_session, IDfQuery.DF_READ_QUERY);
      // Only the first matching row is read. If more than one archive shares the message id, the
      // order of the rows decides which one is reported.
      if (results.next())
      {
        pairObjectIdIsDeleted = new Pair<IDfId, Boolean>(results.getId("r_object_id"), results.getBoolean("i_is_deleted") );
      }
      results.close();
    }
    finally
    {
      if (m_session != null)
      {
        m_sessionManager.release(m_session);
        m_session = null;
      }
    }
    // The pair is never null, so the null check in importMailMessage always passes.
    return pairObjectIdIsDeleted;
  }

  /**
   * Destroys an archive object inside its own local transaction. A null id returns at once without
   * taking a session.
   */
  private void deleteMessage(IDfId msgObjId) throws DfException
  {
    if (msgObjId.isNull())
    {
      return;
    }

    // Uses its own session from the manager, because the import transaction that found the stale
    // object has already been aborted.
    m_session = m_sessionManager.getSession(m_docbaseName);
    IDfLocalTransaction tx = null;
    try
    {
      // The local transaction covers both revert and destroy, so either both take effect or
      // neither does.
      tx = m_session.beginTransEx();

      IDfSysObject msgObj = (IDfSysObject) m_session.getObject(msgObjId);
      // Reloads the object's stored state before it is destroyed.
      msgObj.revert();
      msgObj.destroy();

      m_session.commitTransEx(tx);
      // Clearing tx after the commit tells the finally block not to abort. If the commit or any
      // earlier step throws, tx is still set and the transaction is aborted.
      tx = null;
    }
    finally
    {
      if (tx != null)
      {
        m_session.abortTransEx(tx);
      }
      // The session is released whether the delete worked or not, and the shared field is reset so
      // later cleanup does not release it a second time.
      m_sessionManager.release(m_session);
      m_session = null;
    }
  }

  /**
   * Imports the message and saves its address, route and user data entries.
   *
   * @param messageArchiveData the base message archive data
   * @param importConfig the message import config
   * @return the object id of imported message archive
   * @throws DfException any dfc exceptions
   */

  private IDfId performImport (final IMessageArchiveDataForImport messageArchiveData,
                               final IMessageImportConfig importConfig) throws DfException

  {
    // objId stays null if importAllMailMessages throws. The exception then propagates, so the null
    // is never returned.
    IDfId objId = null;
    IDfScope scope = null;
    try
    {
      // Obtained after importMailMessage began the manager transaction, so all writes below belong
      // to it.
      m_session = m_sessionManager.getSession(m_docbaseName);

      // Batching and scoping are used only when the repository supports them. The same checks are
      // repeated at close time so that begin and end stay paired.
      if (MailMessageUtil.doesDocbaseSupportBatching(m_session))
        m_session.getBatchManager().openBatch();

      // A scope opened here must be closed on both paths. The success path ends it and clears
      // scope, and the finally block ends it only if it is still the current scope.
      if(MailMessageUtil.doesDocbaseSupportScoping(m_session))
        scope = m_session.getSessionScopeManager().beginScope(false);

      // Creates and saves the archive and any embedded child archives. As a side effect it fills
      // m_emailAddressesToBeSaved and m_RouteEntriesToBeSaved, which the next calls persist.
      objId = importAllMailMessages(m_session, messageArchiveData, importConfig);

      // Duplicate addresses are dropped first, then the remaining entries are saved. Route rows
      // are written after the addresses, and a unique-key clash in either table makes
      // importMailMessage retry.
      m_addressManager.removeDuplicateEmailAddresses(m_session,m_emailAddressesToBeSaved);
      m_addressManager.saveEmailAddressTableEntries(m_session,m_emailAddressesToBeSaved);
      saveRouteTableEntries(m_session, m_RouteEntriesToBeSaved);
      // Route user data for the whole message tree is read from the top-level data object. It is
      // saved through a manager chosen for this repository name.
      Set allRouteUserData = ((IMessageArchiveDataInternal)messageArchiveData).getAllMessageRouteUserData();
      MessageRouteUserDataManager routeUserDataManager
            = DocbaseSpecificFactory.getMessageRouteUserDataManager(m_docbaseName);
      routeUserDataManager.saveMessageRouteUserData(m_session, allRouteUserData);

      if (DfLogger.isDebugEnabled(this))
      {
        DfLogger.debug(this, "Saving Message Meta data", null, null);
      }

      List<IUserData> userDataList = ((IMessageArchiveDataInternal) messageArchiveData).getUserDataList();
      // Each user-data entry is stamped with the new archive's object id before saving, because
      // that id exists only once the object has been created above.
      if (userDataList != null && userDataList.size() > 0)
      {
        for (IUserData userData : userDataList)
        {
          ((IUserDataInternal) userData).setMessageObjectId(objId.getId());
        }
      }
      // Called even when the list is null or empty. What it does with such input is up to
      // UserDataTable.
      UserDataTable.saveAllUserData(m_session, userDataList);

      // Normal close of the scope. scope is set to null so that the finally block does not try to
      // end it again.
      if(MailMessageUtil.doesDocbaseSupportScoping(m_session))
      {
        m_session.getSessionScopeManager().endScope();
        scope = null;
      }

      // The batch is closed only after all entries have been queued. If an exception skips this
      // step, the finally block aborts the still-active batch instead.
      if (MailMessageUtil.doesDocbaseSupportBatching(m_session))
        m_session.getBatchManager().closeBatch();

    }
    finally
    {
      // The guard matters because the session may never have been obtained if getSession threw.
      if (m_session != null)
      {
        // A non-null scope here means the success path did not reach endScope, so the scope is
        // still open.
        if(MailMessageUtil.doesDocbaseSupportScoping(m_session) && scope !=null)
        {
          // A scope is ended only when it is still the current one, so that a scope opened by some
          // other code is not ended by mistake.
          if (m_session.getSessionScopeManager().getCurrentScope() == scope) {
            m_session.getSessionScopeManager().endScope();
          }
        }

        // An active batch at this point means the import failed partway. Aborting it discards the
        // queued writes, and importMailMessage then aborts the transaction.
        if (MailMessageUtil.doesDocbaseSupportBatching(m_session) && m_session.getBatchManager().isBatchActive())
          m_session.getBatchManager().abortBatch();

        // Released and cleared here, so importMailMessage's finally block finds m_session null
        // after a normal return.
        m_sessionManager.release(m_session);
        m_session = null;
      }
    }
    return objId;
  }

  /**
   * Stores the session manager and repository name that every later session request uses. It also
   * builds the repository-specific address manager and a client factory.
   */
  public MailMessageHandlerBase(IDfSessionManager sessionManager, String docbaseName)
  {
    m_sessionManager = sessionManager;
    m_docbaseName = docbaseName;
    // The address manager depends on the repository name, so each handler instance is tied to one
    // repository.
    m_addressManager =  DocbaseSpecificFactory.getEmailAddressManager(docbaseName);
    m_dfclientx = new DfClientX();
  }

  /**
   * Default returns the null id and adds nothing. handleEmbeddedMessages calls it after each child
   * import, and subclasses may override it to link the child.
   */
  @Override
  public IDfId addEmbeddedMessageAttachment(IMessageArchive message, IDfId componentId, String versionLabel, boolean useNodeVerLabel, boolean followAssembly, int copyChild)
        throws DfException
  {
    // Default result is the null id, which handleEmbeddedMessages ignores.
    return DfId.DF_NULLID;
  }


  /**
   * @param message the message archive that attachments folder created for it.
   * @return the object id
   */
  @Override
  public IDfId createAttachmentsFolder(IMessageArchive message, IMessageArchiveData msgData, IMessageImportConfig config) throws
        DfException
  {
    // Default returns null. ImportHelper.createAttachmentFolder passes this value on as the
    // attachment folder id, so subclasses are expected to return a real folder id.
    return null;
  }


  /**
   * Used to export the messageArchive with custom attributes if any.
   *
   * @param message  the message archive object
   * @param config the export config
   * @return the extended messageArchive data
   * @throws MessageArchiveException if any error occurs
   */
  @Override
  public IMessageArchiveData doExportMessage(IMessageArchive message, IMessageExportConfig config) throws MessageArchiveException
  {
    // Default returns null, and exportMsgArchiveByTraditionalApproach discards the result in any
    // case.
    return null;
  }

  /**
   * Used to save the message archive
   *
   * @param message the message archive
   * @throws DfException if any error occurs
   */
  @Override
  public void save(IMessageArchiveInternal message) throws DfException
  {
    // Persists the object. It is called as the last step of importAllMailMessages, after content,
    // routing and attachments have been set.
    message.save();
  }

  /**
   * Pre-import processing
   *
   * @param session  the session
   * @param messageArchiveData the message archive data
   * @param importConfig the message import config
   * @throws DfException if any error occurs
   */
  @Override
  public void preImport(IDfSession session, IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig) throws DfException
  {

  }

  /**
   * Used to import the email message and its child messages, if any.
   *
   * @param session  the session
   * @param messageArchiveData  the base message archive data
   * @param importConfig the message import config
   * @return the message archive object id
   * @throws DfException if any error occurs
   * @throws MessageArchiveException if any error occurs
   */
  @Override
  public IDfId importAllMailMessages (final IDfSession session, final IMessageArchiveDataForImport messageArchiveData
        , final IMessageImportConfig importConfig)
        throws DfException, MessageArchiveException
  {
    // get the message object
    IMessageArchive messageArchive;
    IDfId objectId = null;
    try
    {
      // An import config with a null or empty type falls back to dm_message_archive.
      String objectType = importConfig.getObjectType();
      if (objectType == null || objectType.length() == 0)
      {
        objectType = "dm_message_archive";
      }

      // other optional input
      preImport(session, messageArchiveData, importConfig);

      // create the object
      if (importConfig.isMaterialize())
      {
        // In materialize mode a full object is created, so it can be linked to folders in
        // handleLinks. Otherwise a light object is created under a parent container found from the
        // message data and mode.
        messageArchive = (IMessageArchive) session.newObject(objectType);
      }
      else
      {
        // The parent depends on the message data and on archive mode. Its object id becomes the
        // light object's parent.
        IDfSysObject parent = ContainerFinder.findParentContainerObject(session,
              (IMessageArchiveDataInternal) messageArchiveData, importConfig.isArchiveMode());
        messageArchive = (IMessageArchive) session.newLightObject(objectType, parent.getObjectId());
      }

      // add aspects
      IDfList list = importConfig.getAspectNames();
      // A null aspect list counts as zero, so no aspect is attached.
      int count = list == null ? 0 : list.getCount();
      for (int i = 0; i < count; i++)
      {
        String aspectName = (String) list.get(i);
        // Each attach returns the object with the aspect added. The variable is replaced so later
        // steps and the returned id use the aspect-bearing object.
        messageArchive = (IMessageArchive) ((IPersistentObjectInternal)messageArchive).attachAspect(aspectName);
      }

      // Get the object ID early.
      objectId = ((IDfSysObject) messageArchive).getObjectId();

      // The object id is taken before any attribute is set. It is then used for route rows,
      // attachment rows and as the parent id of embedded children.
      if (DfLogger.getLogger(this).isInfoEnabled())
      {
        DfLogger.getLogger(this).info("Msg Saving " + objectId);
      }
      // The helper reads the session from the archive object, so it works in the same session and
      // transaction as this method.
      ImportHelper helper = new ImportHelper(messageArchiveData, importConfig,
            messageArchive);

      // set the message archive data into messageArchive - used at least in doImportMessage
      ((IMessageArchiveInternal) messageArchive)
            .setEmailMessageData((IMessageArchiveDataInternal) messageArchiveData);

      // Order matters here. Attributes come first. Links come before content. Routing must come
      // before attachments, because handleEmbeddedMessages adds child entries to the sets that
      // handleRoutingInfo creates.
      helper.handleAttributes();
      // link objects into the folders before the content is set
      if (importConfig.isMaterialize())
      {
        // Only full objects are linked into folders. Light objects get their placement from the
        // parent container.
        helper.handleLinks((IDfSysObject) messageArchive);
      }
      // Sets the primary content from a reference file or from the parsed stream.
      helper.handlePrimaryMessage();
      // Replaces this handler's pending route and address sets with entries built from this
      // message's address lists.
      helper.handleRoutingInfo();
      // Records small attachments, then external attachments, then embedded messages, which each
      // import recursively through a child handler.
      helper.handleAttachment();
      // This step runs after all helper steps, so it sees the archive data that was attached to
      // the object above.
      doImportMessage(messageArchive, messageArchiveData, importConfig);

      // materialize
      if (!StringUtil.isEmptyOrNull(((IMessageArchiveInternal) messageArchive).getParentMessageId()) &&
            !((IDfLightObject) messageArchive).isMaterialized() &&
            (importConfig.isArchiveMode() || importConfig.isMaterialize()))
      {
        ((IDfLightObject) messageArchive).materialize();
      }
      // save object
      save((IMessageArchiveInternal) messageArchive);

      // Reaching this log line means the object was saved in the current transaction. It still
      // becomes permanent only when importMailMessage commits.
      if (DfLogger.getLogger(this).isInfoEnabled())
      {
        DfLogger.getLogger(this).info("Msg saved " + objectId.getId());
      }

    }
    catch (DfException e)
    {
      // The object id may still be null if the failure came before it was set. The exception is
      // rethrown unchanged, so importMailMessage can inspect its chain.
      if (DfLogger.getLogger(this).isInfoEnabled())
      {
        DfLogger.getLogger(this).info("failed to import the msg: " + objectId, e);
      }
      throw e;
    }
    return objectId;
  }

  /**
   * Result codes of parseUniqueConstraintViolation. Only the three duplicate codes steer
   * importMailMessage. NO_DUPLICATE_MESSAGE leaves the decision to the deadlock check.
   */
  private static final int DUPLICATE_IN_ROUTE_TABLE = 1;
  private static final int DUPLICATE_IN_EMAIL_ADDRESS_TABLE = 2;
  private static final int DUPLICATE_IN_MAIL_MESSAGE_TABLE = 3;
  private static final int NO_DUPLICATE_MESSAGE = 4;

  /**
   * Matches several wordings of a unique-key violation, then names the table by its name in lower
   * or upper case. A "unique constraint" phrase counts only together with "violated" or
   * "CODE=-803".
   */
  private int parseUniqueConstraintViolation(String message)
  {
    //Is it a unique index violation?
    if ((message.indexOf("insert duplicate key row in object") != -1)
        || ((message.indexOf("unique constraint") != -1) &&
            ((message.indexOf("violated") != -1) || (message.indexOf("CODE=-803") != -1)))
        || (message.indexOf("unique index") != -1)
        || (message.indexOf("duplicate key value violates unique constraint") != -1))
    {
      // The route table is checked before the address table and the archive table. A message that
      // mentions both dm_message_route and dm_message_archive is treated as a route duplicate and
      // retried.
      if ((message.indexOf("dm_message_route") != -1) || (message.indexOf("DM_MESSAGE_ROUTE") != -1))
      {
        return DUPLICATE_IN_ROUTE_TABLE;
      }
      else if (message.indexOf("dm_message_address") != -1 ||
               message.indexOf("dm_message_address".toUpperCase()) != -1)
      {
        return DUPLICATE_IN_EMAIL_ADDRESS_TABLE;
      }
      else if (message.indexOf("dm_message_archive") != -1 ||
               message.indexOf("dm_message_archive".toUpperCase()) != -1)
      {
        return DUPLICATE_IN_MAIL_MESSAGE_TABLE;
      }
      else
      {
        return NO_DUPLICATE_MESSAGE;
      }
    }
    else
    {
      return NO_DUPLICATE_MESSAGE;
    }
  }

  /**
   * Both markers must appear somewhere in the combined exception text. Either one alone is not
   * treated as a deadlock.
   */
  private boolean parseDeadlock(String message)
  {
    //Is it a deadlock error?
    if (message.indexOf("DM_SESSION_E_DEADLOCK") != -1 &&
        (message.indexOf("DBMS Deadlock") != -1
         ))
    {
      return true;
    }
    return false;
  }

  /**
   * Helper used to export the message archive and its children message if any
   *
   * @param ids the message identities used to get the object id
   * @param exportConfig the export config with the output directory used to export content.
   *
   * @throws DfException if any error occurs
   */
  @Override
  public String exportMailMessage(IMessageIdentities ids, IMessageExportConfig exportConfig) throws DfException, MessageArchiveException
  {
    // The scope is opened and closed as in performImport: ended on success, otherwise ended in
    // finally only if it is still current.
    IDfScope scope = null;
    try
    {

      m_session = m_sessionManager.getSession(m_docbaseName);

      if (MailMessageUtil.doesDocbaseSupportScoping(m_session))
        scope = m_session.getSessionScopeManager().beginScope(false);

      // Resolves the message identities against this session, so that getObjectId can return the
      // archive's id.
      ids.resolve(m_session);

      IDfId objectId = ids.getObjectId();
      // A null or null-valued id after resolving means there is nothing to export. A DfException
      // is thrown instead of a MessageArchiveException.
      if (objectId == null || objectId.isNull())
      {
        throw new DfException("Message not found");
      }

      // The fetched object is cast straight to IMessageArchive, so the id has to refer to a
      // message-archive object.
      IMessageArchive messageArchive = (IMessageArchive) m_session.getObject(objectId);
      if (messageArchive == null)
      {
        throw new DfException("Message not found");
      }

      if (DfLogger.getLogger(this).isDebugEnabled())
      {
        DfLogger.getLogger(this).debug("Creating binary file for mail message");
      }

      // The migrated path is used only when the export property is true, the
      // dmc_migrated_msg_archive aspect is attached and the object implements IMigratedMsgArchive.
      // In every other case the traditional export runs.
      String outputFilePath = shouldEnableMsgContentProcessing(exportConfig)
            && isMsgArchiveMigrated(m_session, objectId)
            ? exportMigratedMsgArchiveByNewApproach(exportConfig, (IMigratedMsgArchive) messageArchive)
            : exportMsgArchiveByTraditionalApproach(exportConfig, messageArchive);

      // Normal end of the scope. scope is cleared so the finally block does not end it a second
      // time.
      if (MailMessageUtil.doesDocbaseSupportScoping(m_session))
      {
        m_session.getSessionScopeManager().endScope();
        scope = null;
      }
      return outputFilePath;
    }
    catch (IOException e)
    {
      // IOException comes only from the traditional path, which writes and patches local files. It
      // is wrapped so the method throws only DfException and MessageArchiveException.
      throw new MessageArchiveException("Failed to export message", e);
    }
    finally
    {
      // Ends a leftover scope if an exception skipped the normal end, then releases the session
      // and clears the shared field.
      if (m_session != null)
      {
        if (MailMessageUtil.doesDocbaseSupportScoping(m_session) && scope != null)
        {
          if (m_session.getSessionScopeManager().getCurrentScope() == scope)
          {
            m_session.getSessionScopeManager().endScope();
          }
        }
        m_sessionManager.release(m_session);
        m_session = null;
      }
    }
  }

  /**
   * Writes only the stored message content page of a migrated archive to a .msg file. Renditions,
   * embedded messages and transient data are not exported on this path.
   */
  private String exportMigratedMsgArchiveByNewApproach(IMessageExportConfig exportConfig, IMigratedMsgArchive migratedMsgArchive) throws DfException
  {
    MigratedMsgArchiveExportHelper helper = new MigratedMsgArchiveExportHelper(exportConfig, migratedMsgArchive);
    return helper.exportMigratedMsgArchive();
  }

  /**
   * Order of output: primary content with transient data, then renditions, then embedded messages,
   * then the doExportMessage hook. The hook's return value is discarded.
   */
  private String exportMsgArchiveByTraditionalApproach(IMessageExportConfig exportConfig, IMessageArchive messageArchive) throws DfException, IOException
  {
    ExportHelper helper = new ExportHelper(exportConfig, messageArchive);
    String outputFilePath =  helper.exportMailMessageContent();
    helper.exportAttachments();
    helper.exportEmbeddedAttachments();
    // Runs last, so a subclass override sees the files already written. The default returns null.
    doExportMessage(messageArchive, exportConfig);

    return outputFilePath;
  }

  /**
   * Reads the property named by MSG_CONTENT_PROCESSING_CLIENT_PREFERENCE_NAME from the export
   * config.
   */
  private boolean shouldEnableMsgContentProcessing(IMessageExportConfig exportConfig) throws DfException
  {
    return exportConfig.getProperties().getBoolean(MSG_CONTENT_PROCESSING_CLIENT_PREFERENCE_NAME);
  }

  /**
   * Both conditions must hold: the aspect must be named in the object's aspect list, and the
   * object must implement IMigratedMsgArchive for the cast done in exportMailMessage.
   */
  private boolean isMsgArchiveMigrated(IDfSession session, IDfId msgArchiveObjId) throws DfException
  {
    IDfSysObject msgArchiveObject = (IDfSysObject) session.getObject(msgArchiveObjId);
    return isMigratedMsgArchiveAspectAttached(session, msgArchiveObjId)
        && msgArchiveObject instanceof IMigratedMsgArchive;
  }

  /**
   * An object that does not implement IDfAspects can carry no aspects, so it counts as not
   * migrated.
   */
  private boolean isMigratedMsgArchiveAspectAttached(IDfSession session, IDfId msgArchiveObjId) throws DfException
  {
    IDfSysObject msgArchiveObject = (IDfSysObject) session.getObject(msgArchiveObjId);
    if (msgArchiveObject instanceof IDfAspects)
    {
      // findStringIndex returns a negative index when the name is absent, so any index of zero or
      // more means the aspect is attached.
      return (((IDfAspects) msgArchiveObject).getAspects().findStringIndex("dmc_migrated_msg_archive") >= 0);
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns true when some canonical parent of the file equals the canonical directory. For
   * example, with dir /out, the path /out/a/x.msg has the parent /out and passes, while
   * /out/../etc/x becomes /etc/x and fails.
   */
  private static boolean isInsideDirectory(File file, File dir) throws IOException
  {
    // Adding "." and resolving the canonical form gives the directory in the same form as the
    // canonical parents it is compared with.
    File base = new File(dir, ".").getCanonicalFile();
    // The walk starts at the file's parent, so the directory itself never counts as inside itself.
    // It ends when getParentFile returns null at the root.
    for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile())
    {
      if (f.equals(base))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A null set saves nothing. Each element is cast to RouteTable and writes its own row through
   * the given session.
   */
  private void saveRouteTableEntries(IDfSession session, Set list) throws DfException
  {
    if (list == null)
    {
      return;
    }

    // The set is a HashSet, so rows are saved in no fixed order. Equal RouteTable entries were
    // already merged when the set was built.
    for (Object aList : list)
    {
      RouteTable routeTable = (RouteTable) aList;
      routeTable.saveEntry(session);
    }
  }

  /**
   * Exports a migrated archive by downloading its stored message content page under a file name
   * taken from the subject. The file name is checked to lie inside the output directory before
   * anything is written.
   */
  private class MigratedMsgArchiveExportHelper
  {
    /**
     * Appended after a dot to the cleaned subject or message id to form the file name.
     */
    private static final String OUTLOOK_MSG_FILE_EXTENSION = "msg";

    public MigratedMsgArchiveExportHelper(IMessageExportConfig exportConfig,
                                          IMigratedMsgArchive migratedMsgArchive)
    {
      m_exportConfig = exportConfig;
      m_migratedMsgArchive = migratedMsgArchive;
    }

    /**
     * Steps in order: create the output directory, build the file name, check the file stays
     * inside the directory, then download. A failed check stops the export before any file is
     * written.
     */
    private String exportMigratedMsgArchive() throws DfException
    {
      File outputDir = createDestinationDirIfNotFound();
      String outputMsgFileNameWithExtension = determineOutputMsgFileName();
      File msgFile = new File(outputDir, outputMsgFileNameWithExtension);
      try
      {
        // The name comes from the subject or message id, so it is checked before any content is
        // written to that path.
        if (!isInsideDirectory(msgFile, outputDir))
        {
          throw new DfException("Invalid export file name: " + outputMsgFileNameWithExtension);
        }
      }
      catch (IOException e)
      {
        throw new DfException(e);
      }
      // Returns the path that getFileEx reports it wrote.
      return downloadOutlookMsgContent(msgFile);
    }

    /**
     * Creates missing parent directories too. If mkdirs fails, the exception carries the directory
     * path and the archive's object id as parameters.
     */
    private File createDestinationDirIfNotFound() throws DfException
    {
      String outputDirPath = m_exportConfig.getOutputDirectory();
      File outputDir = new File(outputDirPath);
      // An existing directory is used as it is, without a check that it is writable.
      if (!outputDir.exists())
      {
        if (!outputDir.mkdirs())
        {
          IDfId objectId = ((IDfSysObject) m_migratedMsgArchive).getObjectId();
          String[] params = {outputDirPath, objectId.getId()};
          throw new DfException("Failed to create output directory at location - ''{0}'' "
                + "to download outlook msg content for migrated message-archive email - ''{1}''.", params);
        }
      }
      return outputDir;
    }

    /**
     * Strips characters listed as unsupported, appends ".msg", and falls back to the message id
     * when nothing is left. For example, the subject "Re: Q&A" becomes "Re QA.msg".
     */
    private String determineOutputMsgFileName() throws DfException
    {
      String outputMsgFileName = m_migratedMsgArchive.getMessageSubject();
      // Character class of backslash, ~, #, %, &, *, braces, /, :, <, >, ?, | , double quote and
      // hyphen. The hyphen is last in the class, so it is taken literally.
      String windowsNonSupportedCharacterSet = "[\\\\~#%&*{}/:<>?|\"-]";
      outputMsgFileName = outputMsgFileName.replaceAll(windowsNonSupportedCharacterSet, "");
      // A subject made only of removed characters, such as "???", leaves an empty name, so the
      // message id is used instead.
      if(isEmptyOrNull(outputMsgFileName)) 
      {
        outputMsgFileName = m_migratedMsgArchive.getMessageId();
      }
      // The message id fallback is not cleaned by the same pattern. Such a name is caught by the
      // directory check in exportMigratedMsgArchive.
      return new StringBuilder().append(outputMsgFileName).append(".").append(OUTLOOK_MSG_FILE_EXTENSION).toString();
    }

    /**
     * Reads the page number of the stored message content from the archive and writes that page,
     * with a null format, to the path returned by DfOpUtils.getUniquePath for the target file.
     */
    private String downloadOutlookMsgContent(File msgFile) throws DfException
    {
      int msgContentPageNo = m_migratedMsgArchive.getMsgContentPageNumber();
      return ((IDfSysObject) m_migratedMsgArchive).getFileEx(DfOpUtils.getUniquePath(msgFile.getAbsolutePath()), null,
                                                             msgContentPageNo, false);
    }

    /**
     * Local null-or-empty test for the cleaned file name.
     */
    private boolean isEmptyOrNull(String value)
    {
      return value == null || value.length() == 0;
    }

    private IMessageExportConfig m_exportConfig = null;
    private IMigratedMsgArchive m_migratedMsgArchive = null;
  }

  /**
   * Exports a regular archive. It writes the primary content plus appended transient-data fields,
   * then its renditions, and then asks new handlers to export each embedded message archive into
   * the same output directory.
   */
  private class ExportHelper
  {
    private IMessageExportConfig m_exportConfig = null;
    private IMessageArchive m_messageArchive = null;
    /**
     * Taken from the archive object, so the queries here run in the session that exportMailMessage
     * holds.
     */
    private IDfSession m_session = null;

    /**
     * The session is captured at construction time. The helper must be used while
     * exportMailMessage still holds that session.
     */
    public ExportHelper(IMessageExportConfig exportConfig,
                        IMessageArchive messageArchive)
    {
      m_exportConfig = exportConfig;
      m_messageArchive = messageArchive;
      // Every DQL query in this helper goes through this session.
      m_session = ((IDfSysObject) m_messageArchive).getSession();
    }


    /**
     * Returns the path of the written content file, or null when the archive has no content. After
     * appending transient data it rewrites the file's leading length field.
     */
    private String exportMailMessageContent() throws DfException, IOException
    {
      IDfSysObject sobj = (IDfSysObject) m_messageArchive;
      // A null contents id means there is no primary content. The caller then returns null as the
      // output path, while renditions and embedded messages are still exported.
      if (sobj.getContentsId().isNull())
      {
        // no content, so there is no mail message to export
        return null;
      }

      String outputDir = m_exportConfig.getOutputDirectory();
      // The result of mkdirs is ignored. If the directory is still missing, the getFile call below
      // fails instead.
      new File(outputDir).mkdirs();
      // The file is named after the message_id attribute with the .emcmf extension, so a message
      // id containing path parts is caught by the check that follows.
      File exportFile = new File(outputDir, sobj.getString("message_id") + ".emcmf");
      // Refuses a message id that would resolve outside the output directory, before anything is
      // written.
      if (!isInsideDirectory(exportFile, new File(outputDir)))
      {
        throw new DfException("Invalid export file name: " + sobj.getString("message_id"));
      }
      // The path that getFile returns is the one that is later appended to and patched.
      String outputFileName = sobj.getFile(exportFile.getAbsolutePath());
      {
        RandomAccessFile updateFile = null;
        try
        {
          // Appends the MMD, RMD and ART fields to the file. The length patch runs only if at
          // least one field was written.
          boolean bWritten = includeTransientData(outputFileName);
          if (bWritten)
          {
            // The first four bytes hold a length that excludes themselves. For a 1,000-byte file
            // the value written is 996, encoded in the data handler's byte order.
            long currFileLength = exportFile.length();
            // The cast below keeps only the low 32 bits of the length, which matches the 4-byte
            // field.
            long newLength = currFileLength - FIELD_DATA_LENGTH;
            byte[] newLengthBytes =
                  ByteBuffer.allocate(FIELD_DATA_LENGTH).order(IDataHandler.DEFAULT_ENDIAN).putInt((int) newLength).array();
            // Opening in "rws" mode puts the file pointer at 0, so the write replaces the first
            // four bytes in place. Each write is also written through to the storage device
            // synchronously.
            updateFile = new RandomAccessFile(outputFileName, "rws");
            updateFile.write(newLengthBytes);

            // Checks, when assertions are enabled, that the patch overwrote bytes rather than
            // extending the file.
            assert (currFileLength == exportFile.length());
          }
        }
        finally
        {
          if (updateFile != null)
          {
            updateFile.close();
          }
        }
      }

      return outputFileName;

    }

    /**
     * Writes each rendition that has a set_file and is not in emcmf format to the output
     * directory, named after the base name of its original set_file path. Page 0 and the
     * rendition's page modifier pick the rendition.
     */
    private void exportAttachments() throws DfException
    {
      IDfCollection results = null;
      try
      {
        // The four columns requested are the ones the loop reads: set_file for the name, and
        // full_format and page_modifier to select the rendition.
        results = ((IDfSysObject) m_messageArchive).getRenditions("r_object_id, set_file, full_format, page_modifier");
        while (results.next())
        {
          String fileOldPath = results.getValue("set_file").asString();
          // Renditions without a recorded source file are skipped, because no output name can be
          // derived. emcmf renditions are skipped because the primary content is exported
          // separately.
          if (fileOldPath == null || fileOldPath.length() == 0
                || results.getValue("full_format").asString().equals("emcmf"))
          {
            continue;
          }
          // The target name is taken from the stored path without a directory check. A name that
          // already exists in the output directory is passed to getFileEx unchanged.
          String fileName = getFileNameFromPath(fileOldPath);
          File file = new File(m_exportConfig.getOutputDirectory(), fileName);
          ((IDfSysObject) m_messageArchive).getFileEx2(file.getAbsolutePath()
                , results.getValue("full_format").asString(), 0, results.getValue("page_modifier").asString(), false);
        }
      }
      finally
      {
        if (results != null)
        {
          results.close();
        }
      }
    }

    /**
     * Returns the part after the last separator. For example, "C:\\mail\\a.pdf" read on a system
     * whose separator is "/" finds no "/", retries with "\\" and yields "a.pdf".
     */
    private String getFileNameFromPath(String fileOldPath) throws DfException
    {
      // The platform separator is tried first. If it is missing, the other common separator is
      // tried.
      int lastSepIndex = fileOldPath.lastIndexOf(File.separator);
      if (lastSepIndex < 0)
        // try other separator, this handles the scenario in which file stored in windows and export is taking place from unix.
        // We want to retrieve file name only.
      {
        String altSeparator = (File.separator.equals("\\")) ? "/" : "\\";
        lastSepIndex = fileOldPath.lastIndexOf(altSeparator);
      }
      // With neither separator present the index stays -1, so the whole string is returned.
      return fileOldPath.substring(lastSepIndex + 1);
    }


    /**
     * Selects components contained in the archive, excluding a row where the archive contains
     * itself. The parent id is appended as a quoted literal by the caller.
     */
    private static final String DQL_ATTC_COMPS = "select component_id, r_object_type from dmr_containment cont, dm_sysobject sys where cont.component_id = sys.r_object_id and cont.parent_id <> cont.component_id and cont.parent_id = ";

    /**
     * Finds contained components and exports every one whose type is dm_message_archive or a
     * subtype of it. Other components are ignored here.
     */
    private void exportEmbeddedAttachments() throws DfException
    {
      IDfCollection results = null;
      try
      {
        final String objectId = ((IDfSysObject) m_messageArchive).getObjectId().getId();

        final IDfQuery q = new DfQuery();
        // The object id comes from the repository, and it is wrapped in single quotes to complete
        // the query's trailing condition.
        q.setDQL(DQL_ATTC_COMPS + "'" + objectId + "'");
        if (DfLogger.getLogger(this).isDebugEnabled())
        {
          DfLogger.getLogger(this).debug("Executing dql for attachment, " + q.getDQL());
        }
        results = q.execute(m_session, IDfQuery.DF_READ_QUERY);
        while (results.next())
        {
          final String rObjectType = results.getString("r_object_type");
          // The exact type name is checked before getType, so the common case needs no type
          // lookup.
          if (rObjectType.equals("dm_message_archive") ||
              m_session.getType(rObjectType).isSubTypeOf("dm_message_archive"))
          {
            if (DfLogger.getLogger(this).isInfoEnabled())
            {
              DfLogger.getLogger(this).info("Got the embedded mail msg");
            }
            // create a mail handler
            IMailMessageHandler childHandler;
            // The child handler type follows the parent's archive flag, so collaboration messages
            // export their children through the collaboration handler.
            if (m_messageArchive.isArchiveMessage())
            {
              childHandler = new MailMessageHandlerForArchiving(m_sessionManager, m_docbaseName);
            }
            else
            {
              childHandler = new MailMessageHandlerForCollaboration(m_sessionManager, m_docbaseName);
            }
            // The child is identified only by its component id. The new handler takes its own
            // session from the same manager, so this query's collection stays open meanwhile.
            IMessageIdentities im = new MessageIdentities(results.getId("component_id"), null);
            childHandler.exportMailMessage(im, m_exportConfig);

          }
        }
      }
      finally
      {
        if (results != null)
        {
          results.close();
        }
      }
    }

    /*************************************************
     * This block of code deals with writing Transient
     * Data to the export file.
     */
    // Const for TD fields
    private static final int FIELD_TYPE_LENGTH = 1; // exactly 1 byte (represent field type, it follows line length in TD field)
    /**
     * Also used for the whole-line length prefix, and by exportMailMessageContent for the file's
     * leading length field.
     */
    private static final int FIELD_DATA_LENGTH = 4; // exactly 4 bytes (represent length of field data, excluding field length)
    private static final String FNAME_MMD = "MMD";
    private static final String FNAME_RMD = "RMD";
    private static final String FNAME_ART = "ART";
    /**
     * The object id and a filter on user_tag are appended by getMMD.
     */
    private static final String DQL_RETRIEVE_MMD = "select user_tag, user_data from dm_message_user_data mmd where mmd.message_object_id = ";
    /**
     * Joins each route row to its address. Only the listed route_bit_flags values are returned for
     * the given message.
     */
    private static final String DQL_RETRIEVE_ART = "select addr.addr_id, addr.email_addr, route.route_type, route.route_bit_flags from dm_message_address addr, dm_message_route route where addr.addr_id = route.addr_id and route.route_bit_flags in ('2', '3', '6', '7') and route.message_object_id = ";

    /**
     * Appends up to three fields, in the order MMD, RMD, ART. Returns true if any field produced
     * bytes, which tells the caller to patch the leading length.
     */
    private boolean includeTransientData(String outputFileName) throws DfException, IOException
    {
      boolean bWritten = false;
      final IDfId msgObjectId = ((IMessageArchiveInternal) m_messageArchive).getObjectId();

      if (DfLogger.isDebugEnabled(this))
      {
        DfLogger.debug(this, "Including Transient data for object id: " + msgObjectId, null, null);
      }

      FileOutputStream fos = null;
      try
      {
        // The stream is opened in append mode, so the fields follow the content that getFile
        // wrote. In each line below the write call comes before "|| bWritten", so every field is
        // written even once an earlier one has set the flag.
        fos = new FileOutputStream(outputFileName, true); // true = append to end of file

        // write each field
        bWritten = writeTransientData(fos, getMMD(msgObjectId)) || bWritten;
        bWritten = writeTransientData(fos, getRMD(msgObjectId)) || bWritten;
        bWritten = writeTransientData(fos, getART(msgObjectId)) || bWritten;
      }
      finally
      {
        if (fos != null)
          fos.close();
      }

      return bWritten;
    }

    /**
     * Writes nothing and returns false for null input, meaning the property is off, and for an
     * empty array, meaning the value was empty.
     */
    private boolean writeTransientData(OutputStream os, byte[] transientData) throws IOException
    {
      boolean bWritten = false;
      // The flush makes sure the bytes reach the file before the stream is closed.
      if (transientData != null && transientData.length > 0)
      {
        os.write(transientData);
        os.flush();
        bWritten = true;
      }
      return bWritten;
    }

    /**
     * Builds "key=value" pairs separated by ';' from the message's user-data rows. Tags matching
     * the ##:%:## pattern are excluded. Returns null when the include_mmd property is off.
     */
    private byte[] getMMD(final IDfId msgObjectId)
    {
      final StringBuilder sb = new StringBuilder();
      // When the property is off, null is returned so that no field is written at all.
      if (canRetrieveTransientData("include_mmd"))
      {
        if (DfLogger.isDebugEnabled(this))
        {
          DfLogger.debug(this, "Including MMD for object id: " + msgObjectId, null, null);
        }

        // The LIKE pattern excludes user tags that start with "##:" and end with ":##".
        final String dql = DQL_RETRIEVE_MMD + "'" + msgObjectId + "'" + " and user_tag not like '##:%:##' ";
        final IDfQuery dfQuery = new DfQuery();
        dfQuery.setDQL(dql);

        IDfCollection results = null;
        try
        {
          results = dfQuery.execute(m_session, IDfQuery.DF_READ_QUERY);

          while (results.next())
          {
            // The split limit stops values from outnumbering keys. For example, tags "a;b" and
            // data "1;2;3" give vals ["1","2;3"] and the output "a=1;b=2;3".
            final String[] keys = results.getAllRepeatingStrings("user_tag", ";").split(";");
            // a value may hold ';' itself, so there are never more values than keys
            final String[] vals = results.getAllRepeatingStrings("user_data", ";").split(";", keys.length);

            // append the MMD field in the format of "key=val;key=val;...."
            for (int i = 0; i < vals.length; i ++)
            {
              // The loop runs over the values, so if a row has fewer values than keys, the extra
              // keys are left out.
              sb.append(keys[i]).append('=').append(vals[i]);
              if (i < vals.length - 1)
              {
                sb.append(';');
              }
            }
            // Adds a separator between rows. The last one is removed after the loop.
            sb.append(';');
          }
          // With no rows the builder stays empty. constructFieldData then returns an empty array,
          // which writes nothing.
          if (sb.length() > 0)
          {
            sb.deleteCharAt(sb.length() - 1);
          }
        }
        catch (DfException ex)
        {
          // A query failure is only logged. Whatever rows were read before the failure are still
          // emitted.
          DfLogger.warn(this, "Failed to invoke retrieve the Message Meta Data", null, ex);
        }
        finally
        {
          if (results != null)
          {
            try
            {
              results.close();
            }
            catch (DfException e)
            {
              DfLogger.warn(this, "Failed to invoke retrieve the Message Meta Data", null, e);
            }
          }
        }
        // Reached whether the query succeeded or not, as long as the property is on.
        return constructFieldData(FNAME_MMD, sb.toString());
      }

      // The property is off, so nothing is included.
      return null;
    }

    /**
     * Emits each address id and its route user data as "key;value;key;value" pairs, using the map
     * from RouteAndUserDataHelper. Returns null when include_rmd is off.
     */
    private byte[] getRMD(final IDfId msgObjectId)
    {
      final StringBuilder sb = new StringBuilder();
      if (canRetrieveTransientData("include_rmd"))
      {
        if (DfLogger.isDebugEnabled(this))
        {
          DfLogger.debug(this, "Including RMD for object id: " + msgObjectId, null, null);
        }

        // The helper runs on the export session and is keyed by the archive's object id string.
        RouteAndUserDataHelper helper = new RouteAndUserDataHelper(m_session);
        Map<String, String> addressAndUserData
                = helper.getAddressIdAndUserData(msgObjectId.getId());
        // A null or empty map leaves the builder empty, which produces a zero-length field that is
        // not written.
        if (addressAndUserData != null && addressAndUserData.isEmpty() == false)
        {
          Iterator it = addressAndUserData.entrySet().iterator();
          while (it.hasNext())
          {
            Map.Entry address = (Map.Entry)it.next();
            sb.append((String)address.getKey()).append(";")
                  .append((String)address.getValue()).append(";");
          }
          // Every pair ends with ';', so removing the last character leaves "k1;v1;k2;v2".
          sb.deleteCharAt(sb.length() - 1); //remove last appended ';'
        }
        // The order of the pairs follows the map's own iteration order.
        return constructFieldData(FNAME_RMD, sb.toString());
      }
      return null;
    }
    
    /**
     * Retrieves address types (TO, CC ,... etc), Addresses(email addresses), Route Bits
     * @param msgObjectId
     * @return
     */
    private byte[] getART(final IDfId msgObjectId)
    {
      // Each row becomes "flags;routeType;addressId;email", and rows are joined with ','. A comma
      // inside an email address is escaped as "\," so that it cannot be read as a separator.
      final StringBuilder sb = new StringBuilder();
      if (canRetrieveTransientData("include_art"))           
      {
        if (DfLogger.isDebugEnabled(this))
        {
          DfLogger.debug(this, "Including ART for object id: " + msgObjectId, null, null);
        }

        // The object id is appended as a quoted literal to finish the route.message_object_id
        // condition.
        final String dql = DQL_RETRIEVE_ART + "'" + msgObjectId + "'";
        final IDfQuery dfQuery = new DfQuery();
        dfQuery.setDQL(dql);

        IDfCollection results = null;
        try
        {
          boolean addSeparator = false;
          results = dfQuery.execute(m_session, IDfQuery.DF_READ_QUERY);

          while (results.next())
          {
            // The columns are read by their bare names, without the table aliases used in the
            // select list.
            String addressId = results.getString("addr_id");
            String emailAddress = results.getString("email_addr");
            // Escaping is done only when a comma is present, so escapeCommas never sees an empty
            // string here.
            if(emailAddress.contains(","))
            {
                emailAddress = escapeCommas(emailAddress);
            }
            String routeType = results.getString("route_type");
            String routeBits = results.getString("route_bit_flags");
            
            //convert route bits from string to int
            int routeBitsInt = Util.decodeRouteBitFlags(routeBits);
            
            //set ASIC bit
            final int ASIC_BIT = 1 << 15;
            // Adds 32768 to the decoded flags. For example, decoded flags 3 give 32771, which the
            // next step stores as a single character.
            routeBitsInt += ASIC_BIT;

            if(addSeparator)
            {
              sb.append(',');
            }

            //route bit mask
            sb.append((char) routeBitsInt).append(';');

            //route type
            sb.append(routeType).append(';');
            // Rows are joined with a ',' placed before every row after the first, so there is no
            // trailing separator to remove.
            sb.append(addressId).append(';');
            sb.append(emailAddress);
            addSeparator = true;
          }
        }
        catch (DfException ex)
        {
          DfLogger.warn(this, "Failed to invoke retrieve the Message Meta Data", null, ex);
        }
        finally
        {
          if (results != null)
          {
            try
            {
              results.close();
            }
            catch (DfException e)
            {
              DfLogger.warn(this, "Failed to invoke retrieve the Message Meta Data", null, e);
            }
          }
        }
        
        // A query failure is logged, and the rows already read are still emitted as the ART field.
        return constructFieldData(FNAME_ART, sb.toString());
      }
      return null;
    }

    //comma(,) is a delimiter in route info metadata
    //the purpose of this string replacement is to escape commas
    //in an email address
    public String escapeCommas (String s)
    {
      // Copies the input one character at a time, replacing each comma with a backslash and a
      // comma. For example, "a,b" becomes "a\,b".
      StringBuffer escapedString = new StringBuffer();

      // Null or empty input returns null rather than an empty string.
      if ((s == null) || (s.equals("")))
        return null;

      String COMMA = ",";
      String ESCAPED_COMMA = "\\,";

      int length = s.length();
      int i = 0;

      // Each pass copies one character, and the comma branch continues right after its append, so
      // no character is copied twice.
      while (i < length)
      {
        if (s.substring(i, i + 1).equals(COMMA))
        {
          escapedString.append(ESCAPED_COMMA);
          i++;
          continue;
        }
        escapedString.append(s.substring(i, i + 1));
        i++;
      }
      
      return escapedString.toString();

    }
    /**
     * Returns false when the config has no properties or the lookup throws. Only an explicit true
     * enables a field.
     */
    private boolean canRetrieveTransientData(final String propName)
    {
      try
      {
        // Read each time a field is built, so each of the three fields is switched on or off on
        // its own.
        final IDfProperties props = m_exportConfig.getProperties();
        if (props == null)
        {
          return false;
        }
        return props.getBoolean(propName);
      } catch (DfException e) {
        DfLogger.warn(this, "Can not find export config property: " + propName, null, e);
        return false;
      }
    }

    /**
     * Builds one field line: total length, then name type, length and UTF-16 characters, then
     * value type, length and characters. An empty value returns a zero-length array, which
     * writeTransientData skips.
     */
    private byte[] constructFieldData(final String fieldName, final String fieldValue)
    {
      // Null or empty values produce no line, and not a line with a zero-length value.
      if (fieldValue == null || fieldValue.length() <= 0)
        return new byte[0];

      // message line breakdown
      final byte fieldNameType = 2; // type=string
      // Each char takes two bytes in the buffer, so "MMD" has a name length of 6.
      final int fieldNameLength = fieldName.length() * 2; // length of string type = string length * bytes per char
      final byte fieldValueType = 2;
      final int fieldValueLength = fieldValue.length() * 2;
      // For "MMD" with value "a=b": 4+1+4+6+1+4+6 gives 26 bytes. The prefix written below is 22,
      // because it leaves out its own four bytes.
      final int lineLength = FIELD_DATA_LENGTH + FIELD_TYPE_LENGTH + FIELD_DATA_LENGTH + fieldNameLength
            + FIELD_TYPE_LENGTH + FIELD_DATA_LENGTH + fieldValueLength;

      // The buffer is exactly lineLength bytes, so array() returns the full line with no slack.
      final ByteBuffer buf = ByteBuffer.allocate(lineLength);
      buf.order(IDataHandler.DEFAULT_ENDIAN); // use the data handler's byte order

      // line length (not including this length field itself)
      buf.putInt(lineLength - FIELD_DATA_LENGTH);

      // field name type, length, data
      buf.put(fieldNameType);
      buf.putInt(fieldNameLength); // field name length
      putString(buf, fieldName);

      // field value type, length, data
      buf.put(fieldValueType);
      buf.putInt(fieldValueLength);
      putString(buf, fieldValue);

      // emit line
      return buf.array();
    }

    /**
     * Writes each UTF-16 code unit as two bytes in the buffer's byte order. The caller sized the
     * buffer as length times 2.
     */
    private void putString(final ByteBuffer buf, final String data)
    {
      for (int i = 0; i < data.length(); i ++)
      {
        // putChar follows the order set on the buffer, which is the data handler's default order.
        buf.putChar(data.charAt(i));
      }
    }
  }
  /* END OF TRANSIENT DATA STUFF */

  private class ImportHelper
  {
    /**
     * The same data object the caller passed in, cast to the internal interface to reach getters
     * and setters that the import interface does not have.
     */
    private IMessageArchiveDataInternal m_messageArchiveData;
    private IMessageImportConfig m_importConfig;
    private IMessageArchive m_messageArchive;
    private IDfSession m_session;

    /**
     * The helper's session is taken from the new archive object, so every lookup and table write
     * made here shares the import transaction.
     */
    public ImportHelper(IMessageArchiveDataForImport messageArchiveData,
                        IMessageImportConfig importConfig,
                        IMessageArchive messageArchive)
    {
      m_messageArchiveData = (IMessageArchiveDataInternal) messageArchiveData;
      m_importConfig = importConfig;
      m_messageArchive = messageArchive;
      m_session = ((IDfSysObject) m_messageArchive).getSession();
    }

    /**
     * In collaboration mode, when the message has an attachment or embedded-message array, it asks
     * the handler to create the attachments folder. Returns null in archive mode or when both
     * arrays are null.
     */
    private IDfId createAttachmentFolder() throws DfException
    {
      // Archive mode never creates an attachments folder. Embedded messages then go to the
      // configured folder path.
      if (!m_importConfig.isArchiveMode())
      {
        IContentInfo[] attachmentList = m_messageArchiveData.getAttachments();
        IContentInfo[] embeddedMessageList = m_messageArchiveData.getEmbeddedMessages();
        // A non-null but empty array still counts, so an empty attachment array also leads to a
        // folder being created.
        if (embeddedMessageList != null || attachmentList != null)
        {
          IDfId id =  createAttachmentsFolder(m_messageArchive, m_messageArchiveData, m_importConfig);
          // The archive is fetched again by id after the folder call, and all later steps use that
          // fetched object.
          m_messageArchive = (IMessageArchive) m_session.getObject(((IDfSysObject) m_messageArchive).getObjectId());
          return id;
        }
      }
      return null;
    }

    /**
     * Handles all attributes in Message Archive,
     *
     * @throws DfException
     */
    private void handleAttributes() throws DfException
    {
      // Copies header values from the parsed data onto the new object. Material-only attributes
      // are set when the object is materialized, and ACL and owner are set only when given.
      IDfSysObject msgSObj = (IDfSysObject) m_messageArchive;
      msgSObj.setString("message_id", m_messageArchiveData.getMessageId());
      Long msgSize = m_messageArchiveData.getMessageSize();
      // The size is stored as an int, so the Long is narrowed with intValue.
      msgSObj.setInt("message_size", msgSize.intValue());
      msgSObj.setTime("receive_date", Util.toDfTime(m_messageArchiveData.getReceiveDate()));
      msgSObj.setTime("sent_date", Util.toDfTime(m_messageArchiveData.getSentDate()));
      msgSObj.setString("message_subject", m_messageArchiveData.getMessageSubject());
      // The subject is also used as object_name.
      msgSObj.setString("object_name", m_messageArchiveData.getMessageSubject());
      msgSObj.setString("message_importance", String.valueOf(m_messageArchiveData.getMessageImportance()));
      msgSObj.setInt("attachment_count", m_messageArchiveData.getAttachmentCount());
      msgSObj.setString("message_sensitivity", String.valueOf(m_messageArchiveData.getMessageSensitivity()));
      msgSObj.setString("tracking_id", m_messageArchiveData.getTrackingId());

      // log_entry is written only when it is non-empty, so an empty entry leaves the attribute at
      // its default.
      if (m_messageArchiveData.getLogEntry() != null && m_messageArchiveData.getLogEntry().length() > 0)
      {
        msgSObj.setString("log_entry", m_messageArchiveData.getLogEntry());
      }

      // These attributes are set only on materialized objects. Light objects leave them unset
      // here.
      if (m_importConfig.isMaterialize())
      {
        msgSObj.setString("message_class", String.valueOf(m_messageArchiveData.getMessageClass()));
        msgSObj.setString("message_doctype", String.valueOf(m_messageArchiveData.getMessageDocType()));
        msgSObj.setString("datamodel_version", "6.5.0");
        msgSObj.setString("is_archive_message", m_importConfig.isArchiveMode() ? "1" : "0");
        msgSObj.setTime("retention_start_date", Util.toDfTime(m_messageArchiveData.getRetentionStartDate()));
      }

      //apply ACL if provided
      String aclName = m_importConfig.getAclName();
      // An empty ACL name or domain leaves the object's default ACL untouched.
      if (aclName != null && aclName.length() > 0)
      {
        msgSObj.setACLName(aclName);
      }
       //apply ACL domain if provided
      String aclDomain = m_importConfig.getAclDomain();
      if (aclDomain != null && aclDomain.length() > 0)
      {
        msgSObj.setACLDomain(aclDomain);
      }

       //apply owner_name if provided
      if (!StringUtil.isEmptyOrNull(m_importConfig.getOwnerName())) {
         // An owner name from the import config takes precedence over the owner carried in the
         // message data. With neither, the owner is not set here.
         msgSObj.setOwnerName(m_importConfig.getOwnerName());
      } else if (! StringUtil.isEmptyOrNull(m_messageArchiveData.getOwnerName())) {
         msgSObj.setOwnerName(m_messageArchiveData.getOwnerName());
      }

      // A null parent id is stored as an empty string. importAllMailMessages treats an empty
      // parent id as a top-level message and does not materialize it.
      String parent_msg_id = m_messageArchiveData.getParentMessageID();
      if (parent_msg_id == null)
      {
        msgSObj.setString("parent_message_id", "");
      }
      else
      {
        msgSObj.setString("parent_message_id", m_messageArchiveData.getParentMessageID());
      }
      // Timestamp, conversation id and encryption flag are copied as they are. The flag is
      // converted with String.valueOf.
      msgSObj.setString("message_id_timestamp", m_messageArchiveData.getIdTimestamp());
      msgSObj.setString("conversation_id", m_messageArchiveData.getConversationId());
      msgSObj.setString("is_encrypted", String.valueOf(m_messageArchiveData.getIsEncrypted()));

      // Runs last among the attribute steps, so the storage type and group grant apply to the
      // object as configured above.
      applyEmailVaultProperty(msgSObj);
    }

    /**
     * Sets the primary message content of the message archive
     *
     * @throws DfException
     */
    private void handlePrimaryMessage() throws DfException
    {
      // Sets page 0 from a reference file in the attachment directory, or from the parsed input
      // stream.
      IDfSysObject msgSObj = (IDfSysObject) m_messageArchive;
      // set the object content
      IContentInfo contentInfo = m_messageArchiveData.getMessageData();
      String formatName = contentInfo.getContentFormat();

      // A reference names a file under the configured attachment directory. It is added with
      // setFileEx as page 0 in the content's format.
      if (contentInfo.isReference())
      {
        // The path is joined with the attachment directory without a containment check.
        File file = new File(m_importConfig.getAttachmentDirectory(), contentInfo.getContentName());
        msgSObj.setFileEx(file.getAbsolutePath(), formatName, 0, null);
      }
      else
      {

        // A parse failure while opening the stream is wrapped in DfException, so importMailMessage
        // can inspect it.
        InputStream is;
        //set the email content
        try
        {
          is = contentInfo.getPrimaryContent();
        }
        catch (IOException e)
        {
          throw new DfException(e);
        }
        // A null stream leaves the object without primary content. exportMailMessageContent then
        // finds a null contents id and returns null.
        if (is != null)
        {
          // Without stream support the whole stream is read into memory and set as content. With
          // it, the stream is handed over together with a size.
          if (!MailMessageUtil.doesDFCSupportSetStream())
          {
            msgSObj.setContentType(formatName);
            msgSObj.setContent(IOUtil.toByteArrayOutputStream(is));
          }
          else
          {
            // The size passed is the total reported by the content info plus four bytes.
            int size = contentInfo.getPrimaryContentTotalSize() + 4;
            ((ISysObjectInternal) msgSObj).setStream(is, size, formatName);
          }
        }
      }
    }

    /**
     * Collects the routing info for the dm_message_route and dm_message_address tables
     *
     * @throws DfException
     */
    private void handleRoutingInfo() throws DfException
    {
      // Reads the six address lists once, then builds both the route set and the address set from
      // the same lists.
      IDfList fromAddr = m_messageArchiveData.getFromAddresses();
      IDfList toAddr = m_messageArchiveData.getToAddresses();
      IDfList ccAddr = m_messageArchiveData.getCcAddresses();
      IDfList bccAddr = m_messageArchiveData.getBccAddresses();
      IDfList distAddr = m_messageArchiveData.getDistAddresses();
      IDfList aidAddr = m_messageArchiveData.getAidAddresses();

      // Replaces the handler's pending route set for this message. Embedded child sets are later
      // added into it.
      m_RouteEntriesToBeSaved = buildRouteTable(fromAddr, toAddr, ccAddr, bccAddr, distAddr, aidAddr);
      if((m_RouteEntriesToBeSaved == null) || (m_RouteEntriesToBeSaved.size() == 0))
      {
        if(DfLogger.getLogger(this).isInfoEnabled())
          DfLogger.getLogger(this).info("ImportHelper::handleRoutingInfo(): No Routing information availalble");
      }

      // Also replaces the pending address set. A route entry and an address entry come from each
      // route item in the six lists.
      m_emailAddressesToBeSaved = buildEmailAddressTable(fromAddr, toAddr, ccAddr, bccAddr, distAddr, aidAddr);
      if((m_emailAddressesToBeSaved == null) || (m_emailAddressesToBeSaved.size() == 0))
      {
        if(DfLogger.getLogger(this).isInfoEnabled())
          DfLogger.getLogger(this).info("ImportHelper::handleRoutingInfo(): From, To addresses not availalble");
      }
    }

    /**
     * A HashSet merges equal RouteTable entries, so an address that shows up twice in one list is
     * stored once, if RouteTable defines equality that way.
     */
    private Set<RouteTable> buildRouteTable(IDfList fromAdd, IDfList toAddr, IDfList ccAddr,
                                   IDfList bccAddr, IDfList distAddr, IDfList aidAddr)
          throws DfException
    {
      Set<RouteTable> routeTable = new HashSet<RouteTable>();
      addRoutesFromRouteInfoArrayToRouteTableSet(fromAdd, routeTable);
      addRoutesFromRouteInfoArrayToRouteTableSet(toAddr, routeTable);
      addRoutesFromRouteInfoArrayToRouteTableSet(ccAddr, routeTable);
      addRoutesFromRouteInfoArrayToRouteTableSet(bccAddr, routeTable);
      addRoutesFromRouteInfoArrayToRouteTableSet(distAddr, routeTable);
      addRoutesFromRouteInfoArrayToRouteTableSet(aidAddr, routeTable);
      return routeTable;
    }

    /**
     * A null route item gives a null entry. The user-data hash id is null when no route user data
     * exists for the address id.
     */
    private RouteTable createRouteTableFromRouteInfo(IRouteData ir) throws DfException
    {
      if (ir == null)
      {
        return null;
      }

      // The hash id links the route row to the route user data that performImport saves
      // separately.
      String userDataHashId = null;
      IMessageRouteUserData userData = m_messageArchiveData.getMessageRouteUserData(ir.getMessageAddressId());
      if (userData != null)
      {
        userDataHashId = userData.getHashId();
      }

      // The route bit mask is passed through unchanged together with the route type.
      int rbmask = ir.getRouteBitMask(); //this bitmask also contains type route information
      return new RouteTable(((IDfSysObject) m_messageArchive).getObjectId(),
            ir.getMessageAddressId(), ir.getRouteType(), rbmask, userDataHashId);
    }

    /**
     * A null list adds nothing. Each item is cast to IRouteData and turned into one RouteTable
     * entry.
     */
    private void addRoutesFromRouteInfoArrayToRouteTableSet(IDfList routeInfoArray, Set<RouteTable> routeTable) throws DfException
    {
      if (routeInfoArray == null)
      {
        return;
      }

      for (int i = 0; i < routeInfoArray.getCount(); i++)
      {
        IRouteData ir = (IRouteData) routeInfoArray.get(i);
        routeTable.add(createRouteTableFromRouteInfo(ir));
      }
    }

    /**
     * Collects one address entry per route item over the six lists, in the same order as
     * buildRouteTable.
     */
    private Set<IMessageAddressData> buildEmailAddressTable (IDfList fromAdd, IDfList toAddr, IDfList ccAddr, IDfList bccAddr, IDfList distAddr, IDfList aidAddr)
          throws DfException
    {
      Set<IMessageAddressData> emailAddressTable = new HashSet<IMessageAddressData>();
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(fromAdd, emailAddressTable);
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(toAddr, emailAddressTable);
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(ccAddr, emailAddressTable);
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(bccAddr, emailAddressTable);
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(distAddr, emailAddressTable);
      addEmailAddressesFromRouteInfoArrayToEmailAddressTable(aidAddr, emailAddressTable);
      return emailAddressTable;
    }

    /**
     * A null list adds nothing. Each route item becomes an address entry holding its address and
     * address id.
     */
    private void addEmailAddressesFromRouteInfoArrayToEmailAddressTable(IDfList routeInfoArray, Set<IMessageAddressData> emailAddressTable) throws DfException
    {
      if (routeInfoArray == null)
      {
        return;
      }

      for (int i = 0; i < routeInfoArray.getCount(); i++)
      {
        IRouteData ir = (IRouteData) routeInfoArray.get(i);
        emailAddressTable.add(createEmailAddressTableFromRouteInfo(ir));
      }
    }

    /**
     * Returns null for a null route item. Otherwise it builds an address record through
     * MessagingFactory with the address and its id.
     */
    private IMessageAddressData createEmailAddressTableFromRouteInfo (IRouteData ir)
    {
      if (ir == null)
      {
        return null;
      }

      // Only the address and its id are set on the record.
      IMessageAddressData addrData = MessagingFactory.getInstance().createMessageAddressData();
      addrData.setAddress(ir.getMessageAddress());
      addrData.setAddressId(ir.getMessageAddressId());
      return addrData;
    }

    private void handleAttachment() throws DfException, MessageArchiveException
    {
      // small attachments first, then external attachments, then embedded messages
      handleSmallAttachments();
      // External attachments are processed before embedded messages. In collaboration mode both
      // may call createAttachmentFolder.
      handleExternalAttachments();
      handleEmbeddedMessages();
    }


    /**
     * For each external attachment it resolves the file path and format, saves an attachment-table
     * row, and adds the file as a rendition with page modifier "attach_" plus its position.
     */
    private void handleExternalAttachments() throws DfException
    {
      // the attachments are handled before the object is saved,
      // so an error here leaves the object unsaved

      IContentInfo[] attachmentList = m_messageArchiveData.getAttachments();

      // A null array means there are no external attachments. A MIME type may be null.
      if (attachmentList != null)
      {
        //copy the attachments
        for (int i = 0; i < attachmentList.length; i++)
        {
          // The name is cleaned for two uses: backslashes are removed for the table row, and
          // escaped quotes are doubled for the rendition name.
          IContentInfo itemAttr = attachmentList[i];
          String attachment_type = itemAttr.getContentMimeType();
          String attachment_name = StringUtil.nullToEmpty(itemAttr.getContentName());
          /**
           * Without an attachment directory the file path is looked up
           * in the attachment paths of the import config.
           */
          String attachmentPath = m_importConfig.getAttachmentDirectory();
          // filePath ends up as either the directory-based absolute path, a mapped canonical path,
          // or the raw external path when no mapping matches.
          String filePath;
          // The attachment directory takes precedence. When it is absent, the config's list of
          // [name, path] pairs is searched.
          if(attachmentPath == null)
          {
            // Starts as the external path. If no entry in the mapping list matches, it is used
            // unchanged.
            filePath = itemAttr.getExternalAttachmentFilePath();
            IDfList attachments = m_importConfig.getAttachmentPaths();
            // Each entry is a two-element list. Element 0 is compared with the external path, and
            // element 1 gives the real file path.
            for (int k = 0; k < attachments.getCount(); k++)
            {
              IDfList attachment = (IDfList) attachments.get(k);
              String attachmentName = (String) attachment.get(0);
              // The first exact, case-sensitive match wins, and the loop stops at it.
              if (attachmentName.equals(filePath))
              {
                //use the canonical form of the mapped path
                try
                {
                  // A failure to resolve the canonical path is wrapped in DfException, which ends
                  // the import attempt.
                  File file = new File((String) attachment.get(1));
                  filePath = file.getCanonicalPath();
                  break;
                }
                catch (Exception e)
                {
                  throw new DfException(e);
                }
              }
            }
          }
          else
          {
            // With an attachment directory, the external path is resolved under it and made
            // absolute.
            File file = new File(attachmentPath, itemAttr.getExternalAttachmentFilePath());
            filePath = file.getAbsolutePath();
          }
          // The position becomes the attachment table key and the suffix of the page modifier. For
          // example, position 1 gives "attach_1".
          int attachment_position = itemAttr.getContentPosition();
          // The format comes from the name as it was before any cleaning.
          String documentum_format = getFormatName(attachment_name);

          // name without backslashes for the attachment table
          String correct_attachment_name = attachment_name.replaceAll("\\\\", "");
          // replace \' by '' in the attachment name

          if (attachment_name.length() > 0)
          {
            // For example, "O\'Brien.doc" becomes "O''Brien.doc" here, while the table row gets
            // "O'Brien.doc" with the backslash removed.
            attachment_name = attachment_name.replaceAll("\\\\'", "''");
          }

          // The relation flag is true in collaboration mode, but no object id is passed, so
          // createAttachmentData creates no relation for external attachments.
          createAttachmentData(attachment_position, correct_attachment_name, documentum_format, null, !m_importConfig.isArchiveMode());

          // The rendition is keyed by format and "attach_" plus position. exportAttachments later
          // writes it out under its set_file base name.
          addExternalAttachment(m_messageArchive, filePath, documentum_format, PAGE_MODIFIER_ATTACHMENT + String.valueOf(attachment_position),
                attachment_name, attachment_type);

          // create the attachment folder with the first attachment
          if (!m_importConfig.isArchiveMode())
          {
            // The folder is created only after the first attachment is added, and its id is stored
            // on the message data.
            if (i == 0)
            {
              IDfId id = createAttachmentFolder();
              m_messageArchiveData.setAttachmentFolderId(id);
            }
          }
        }
      }
    }

    /**
     * Looks up a default format by the text after the last dot. If there is no dot or no match, it
     * uses the format recognizer's suggestion for the name.
     */
    private String getFormatName (String attachmentName) throws DfException, MessageArchiveException
    {
      String formatName = null;
      // Only the last dot counts. For example, "report.final.pdf" gives the extension "pdf".
      int dotPosition = attachmentName.lastIndexOf('.');
      if (dotPosition != -1)
      {
        // A name ending in a dot gives an empty extension, which is passed to the lookup as it is.
        String extension = attachmentName.substring(dotPosition + 1);
        formatName = Util.getEmailArchiveDefaultFormatNameByExtension(extension, m_session);
      }
      // The recognizer is the fallback for unknown extensions and for names without a dot.
      if (formatName == null)
      {
        formatName = m_dfclientx.getFormatRecognizer(m_session, attachmentName, null).getDefaultSuggestedFileFormat();
        return formatName;
      }
      else
      {
        return formatName;
      }
    }

    /**
     * recursive importAllMailMessages
     *
     * @throws DfException
     * @throws MessageArchiveException
     */
    private void handleEmbeddedMessages() throws DfException, MessageArchiveException
    {
      // Imports each embedded message as a child archive in the same session and transaction,
      // records it in the attachment table with a relation, and merges the child's pending rows
      // into this handler's sets.
      IContentInfo[] embeddedMessageList = m_messageArchiveData.getEmbeddedMessages();

      if (embeddedMessageList != null)
      {
        //copy the attachments
        for (int i = 0; i < embeddedMessageList.length; i++)
        {
          IContentInfo itemAttr = embeddedMessageList[i];

          IMessageArchiveDataInternal childMessageArchiveData
                = itemAttr.getEmbeddedMessageData();
          // The id length for the child is read from the repository before the child import uses
          // its message id.
          childMessageArchiveData.setMessageIdLength(childMessageArchiveData.getRepositoryMessageIdLength(m_session));
          
          IMailMessageHandler childHandler;
          // The child handler type follows the parent's import mode, so a child is imported the
          // same way as its parent.
          if (m_importConfig.isArchiveMode())
          {
            childHandler = new MailMessageHandlerForArchiving(m_sessionManager, m_docbaseName);
          }
          else
          {
            childHandler = new MailMessageHandlerForCollaboration(m_sessionManager, m_docbaseName);
          }

          DfClientX cx = new DfClientX();
          IDfList folderList = cx.getList();
          // Archive-mode children go to the configured folder path. Collaboration children go to
          // the parent's attachment folder, or to no folder if the folder id is null.
          if (m_importConfig.isArchiveMode())
          {
            folderList.appendString(m_importConfig.getFolderPath());
          }
          else
          {
            // The child message is saved under the attachment folder
            // of its parent
            IDfId folderID = createAttachmentFolder();
            // createAttachmentFolder runs again for each embedded message, so each call asks the
            // handler to create the folder.
            if (!folderID.isNull())
            {
              IDfFolder attachment_folder = (IDfFolder) m_session.getObject(folderID);
              folderList.appendString(attachment_folder.getFolderPath(0));
            }
            else
            {
              // A null folder id empties the list, so handleLinks links the child nowhere.
              folderList.removeAll();
            }
          }

          // The child's folders, parent id and retention date must be set before its import,
          // because handleAttributes and handleLinks read them.
          childMessageArchiveData.setFolderPaths(folderList);
          // The parent id makes importAllMailMessages materialize the child when the import runs
          // in archive or materialize mode.
          childMessageArchiveData.setParentMessageID(((IDfSysObject) m_messageArchive).getObjectId().getId());
          childMessageArchiveData.setRetentionStartDate(m_messageArchiveData.getRetentionStartDate());
          // Recursion goes through the child handler's importAllMailMessages, not
          // importMailMessage, so no new transaction or retry loop starts for the child.
          IDfId childObjectId = childHandler.importAllMailMessages(m_session, childMessageArchiveData, m_importConfig);
          int attachment_position = itemAttr.getContentPosition();
          // The row uses the child's subject as its name and the emcmf format. The relation flag
          // is true, so a relation to the child object is created when the id is valid.
          createAttachmentData(attachment_position, childMessageArchiveData.getMessageSubject(),
                "emcmf", childObjectId, true);

          // The child's sets were filled by its own handleRoutingInfo. They are merged here
          // because only this handler's sets are saved by performImport. This requires
          // handleRoutingInfo to have run on the parent first.
          m_emailAddressesToBeSaved.addAll(((MailMessageHandlerBase)childHandler).getEmailAddressesToBeSaved());
          m_RouteEntriesToBeSaved.addAll(((MailMessageHandlerBase)childHandler).getRouteEntriesToBeSaved());

          // The default implementation does nothing and returns the null id.
          addEmbeddedMessageAttachment(m_messageArchive, childObjectId, null, false, false, 0);
          if (DfLogger.getLogger(this).isInfoEnabled())
          {
            DfLogger.getLogger(this).info("Attachment is a embedded childMessageArchiveData, " + childObjectId);
          }
        }
      }
    }

    /**
     * Records only attachment-table rows for small attachments in archive mode. A collaboration
     * message with small attachments is refused with a MessageArchiveException.
     */
    private void handleSmallAttachments() throws DfException, MessageArchiveException
    {
      IContentInfo[] smallAttList = m_messageArchiveData.getSmallAttachments();
      if (smallAttList != null)
      {
        // A null array passes without error in either mode. Only a non-null array in collaboration
        // mode throws.
        if (m_importConfig.isArchiveMode())
        {
          for (IContentInfo smallAtt : smallAttList)
          {
            String attachment_name = StringUtil.nullToEmpty(smallAtt.getContentName());
            String attachment_ext = smallAtt.getContentMimeType();

            // the content mime type may be null
            if (attachment_ext != null)
            {
              // The MIME type is used as the extension. For example, "notes" and "txt" become
              // "notes.txt".
              attachment_name = attachment_name + "." + attachment_ext;
            }
            // name without backslashes for the attachment table
            String correct_attachment_name = attachment_name.replaceAll("\\\\", "");
            // replace \' by ' in the attachment name

            if (attachment_name.length() > 0)
            {
              // Unlike external attachments, an escaped quote becomes a single quote here.
              // "O\'Brien.txt" becomes "O'Brien.txt".
              attachment_name = attachment_name.replaceAll("\\\\'", "'");
            }

            // The format comes from the recognizer for the built name, without the extension
            // lookup used for external files.
            String documentum_format = m_dfclientx.getFormatRecognizer(m_session, attachment_name, null)
                  .getDefaultSuggestedFileFormat();
            int attachment_position = smallAtt.getContentPosition();
            createAttachmentData(attachment_position, correct_attachment_name, documentum_format, null, false);
          }
        }
        else
        {
          // This exception ends the import attempt, and importMailMessage wraps it or passes it on
          // according to its catch clauses.
          throw new MessageArchiveException("Collaboration message cannot have internal plain attachment");
        }

      }
    }

    /**
     * Always saves one attachment-table row for the archive. A relation to another object is added
     * only when requested and when the id is a valid object id.
     */
    private void createAttachmentData(int attachmentPosition, String attachmentName,
                                      String attachmentFormat, IDfId attachmentObjectId,
                                      boolean doCreateRelation)
          throws DfException
    {
      // The row is keyed by this archive's object id and the attachment position.
      AttachmentTable at = AttachmentTable.createAttachmentTable(m_session,
            ((IDfSysObject) m_messageArchive).getObjectId(), attachmentPosition, attachmentName, attachmentFormat);
      at.saveEntry(m_session);

      // External attachments pass a null id, so only embedded messages get a relation.
      if (doCreateRelation && attachmentObjectId != null && attachmentObjectId.isObjectId())
      {
        at.createAttachmentRelation(m_session, attachmentObjectId.getId(), attachmentName);
      }
    }

    /*
     * Work for handleLinks()
     * @param sysObject the sysobject used to link
     * @throws DfException if link failed
     */
    private void handleLinks (IDfSysObject sysObject) throws DfException
    {

      // and then do linking
      IDfList folderPaths = m_messageArchiveData.getFolderPaths();
      // A null folder list links nothing. Each path is linked in list order.
      int count = folderPaths == null ? 0 : folderPaths.getCount();
      for (int i = 0; i < count; i++)
      {
        String folderPath = folderPaths.getString(i);
        try
        {
          // A missing folder path causes the folders to be created and the link to be tried once
          // more. A second failure propagates.
          sysObject.link(folderPath);
        }
        catch (DfPathNotFoundException e)
        {
          // The folder chain is created in the same session, so the new folders are part of the
          // import transaction.
          Util.createFolders(m_session, folderPath);
          sysObject.link(folderPath);
        }
      }
    }

    /**
     * Apply emailvault property to sysobject
     *
     * @param sysObject the sysobject
     * @throws DfException if any error occurs
     */
    private void applyEmailVaultProperty (IDfSysObject sysObject) throws DfException
    {
      //set the emailArchive Attributes
      String storageType, userGroup;
      // Both values are read from the message data. An empty or null value leaves that setting
      // alone.
      storageType = m_messageArchiveData.getStorageType();
      userGroup = m_messageArchiveData.getUserGroup();

      // apply storage type if valid
      if (storageType != null && storageType.length() > 0)
      {
        // Sets the storage area for the object's content before the object is saved.
        sysObject.setStorageType(m_messageArchiveData.getStorageType());
      }

      // apply user group if any, with version permit
      if (userGroup != null && userGroup.length() > 0)
      {
        // The grant changes the ACL object returned by getACL for this object, giving the user
        // group the permission level 5.
        IDfACL acl = sysObject.getACL();
        acl.grant(m_messageArchiveData.getUserGroup(), 5, null);
      }
    }
  }
}
