package com.seldevia.services.message.internal;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.message.parser.IContentInfo;
import com.seldevia.services.message.IMessageArchiveDataForImport;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IUserData;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * The parsed data of a message.
 */
public interface IMessageArchiveDataInternal extends IMessageArchiveDataForImport
{
  /**
   * Sets the length of message ids in the repository.
   */
  public void setMessageIdLength(int length) throws DfException;

  /**
   * Returns the length of dm_message_archive.message_id in the repository.
   */
  public int getRepositoryMessageIdLength(IDfSession session) throws DfException;

  public void addFolderPath(String folderPath) throws DfException;

  public Calendar getReceiveDate() throws DfException;

  public Calendar getSentDate() throws DfException;

  public void setRetentionStartDate(Calendar date) throws DfException;

  public Calendar getRetentionStartDate() throws DfException;

  public Set<IMessageRouteUserData> getAllMessageRouteUserData() throws DfException;

  /**
   * Returns the user data of the message, or null.
   */
  public List<IUserData> getUserDataList() throws DfException;

  /**
   * Returns the external attachments, or null when none.
   */
  public IContentInfo[] getAttachments() throws DfException;

  /**
   * Returns the embedded messages, or null when none.
   */
  public IContentInfo[] getEmbeddedMessages() throws DfException;

  /**
   * Returns the small attachments, or null when none.
   */
  public IContentInfo[] getSmallAttachments() throws DfException;

  public Long getMessageSize() throws DfException;

  public String getMessageSubject() throws DfException;

  public String getMessageImportance() throws DfException;

  public String getMessageSensitivity() throws DfException;

  public String getTrackingId() throws DfException;

  public String getLogEntry() throws DfException;

  public String getMessageClass() throws DfException;

  public String getMessageDocType() throws DfException;

  public String getOwnerName() throws DfException;

  public String getParentMessageID() throws DfException;

  public void setParentMessageID(String parentObjectId) throws DfException;

  public String getIdTimestamp() throws DfException;

  public String getConversationId() throws DfException;

  public boolean getIsEncrypted() throws DfException;

  /**
   * Returns the primary content of the message.
   */
  public IContentInfo getMessageData() throws DfException;

  /**
   * The route lists below hold IRouteData elements, or are null when there are none.
   */
  public IDfList getFromAddresses() throws DfException;

  public IDfList getToAddresses() throws DfException;

  public IDfList getCcAddresses() throws DfException;

  public IDfList getBccAddresses() throws DfException;

  public IDfList getDistAddresses() throws DfException;

  public IDfList getAidAddresses() throws DfException;

  /**
   * Returns the route user data of the address, or null.
   */
  public IMessageRouteUserData getMessageRouteUserData(String addressId) throws DfException;

  public void setAttachmentFolderId(IDfId folderId) throws DfException;

  /**
   * Returns the attachments folder id, DfId.DF_NULLID when unset.
   */
  public IDfId getAttachmentFolderId() throws DfException;

  public void setFolderPaths(IDfList folderPaths) throws DfException;

  public IDfList getFolderPaths() throws DfException;

  public String getStorageType() throws DfException;

  public String getUserGroup() throws DfException;
}
