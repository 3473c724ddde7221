/*
 * Repository object for one archived message. After an import sets the parsed data with
 * setEmailMessageData, that data answers getMessageData and attachment lookups; without it, data
 * is rebuilt from the object's attributes. Route, route user data and user data changes are
 * written entry by entry to separate tables keyed by this object's id, and route addresses also go
 * to a per-repository address table. A move relinks the folders and saves, and a copy saved as new
 * takes its own object id as its message id.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.message.common.DocbaseSpecificFactory;
import com.seldevia.message.common.EmailAddressManager;
import com.seldevia.message.common.RouteTable;
import com.seldevia.message.common.UserDataTable;
import com.seldevia.message.parser.IContentInfo;
import com.seldevia.message.parser.impl.MessageArchiveData;
import com.seldevia.services.message.IMessageAddressData;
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
import com.seldevia.services.message.migrated.IMigratedMsgArchive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The repository object of type dm_message_archive: the repository creates it for that type
 * (META-INF/repository/classes.properties), so every message job runs through it.
 */
public class MessageArchive extends DfSysObject implements IMessageArchiveInternal, IMigratedMsgArchive
{
  /**
   * While this is null, getMessageData rebuilds data from the attributes and
   * getAttachmentAttrValue returns null.
   */
  private IMessageArchiveDataInternal m_messageData = null;

  public void setEmailMessageData(IMessageArchiveDataInternal data)
  {
    m_messageData = data;
  }

  /**
   * The parsed data of an import, or else the data read from the attributes of a stored or
   * copied message.
   */
  public IMessageArchiveData getMessageData() throws DfException
  {
    // Parsed data takes precedence over the attributes whenever it is set.
    if (m_messageData != null)
    {
      return m_messageData;
    }
    // Only the message id, subject, dates, size and attachment count are filled here; no other
    // field is set on this path.
    MessageArchiveData data = new MessageArchiveData();
    data.setMessageId(getString("message_id"));
    data.setMessageSubject(getString("message_subject"));
    data.setSentDate(toCalendar(getTime("sent_date")));
    data.setReceiveDate(toCalendar(getTime("receive_date")));
    data.setMessageSize(Long.valueOf(getInt("message_size")));
    data.setAttachmentCount(getInt("attachment_count"));
    return data;
  }

  private static Calendar toCalendar(IDfTime time)
  {
    // A null time gives a null Calendar rather than the current date.
    if (time == null)
    {
      return null;
    }
    // Calendar.getInstance uses the default time zone; only the instant from getDate is carried
    // over.
    Calendar cal = Calendar.getInstance();
    cal.setTime(time.getDate());
    return cal;
  }

  public IMessageIdentities doImportMessage(IMessageArchiveDataForImport data, IMessageImportConfig config)
        throws MessageArchiveException
  {
    try
    {
      // Here the import only pairs this object's id with the message id of the data; nothing is
      // parsed or saved. A DfException from either getter is wrapped.
      return new MessageIdentities(getObjectId(), data.getMessageId());
    }
    catch (DfException e)
    {
      throw new MessageArchiveException(e);
    }
  }

  public IMessageArchiveData doExportMessage(IMessageExportConfig config) throws MessageArchiveException
  {
    try
    {
      // Export returns the same data as getMessageData; the config is not read.
      return getMessageData();
    }
    catch (DfException e)
    {
      throw new MessageArchiveException(e);
    }
  }

  /**
   * Adds the external attachment file as a rendition of page 0 with the attach_&lt;position&gt;
   * page modifier, so each attachment keeps its own rendition.
   */
  public void setFileAsRendition(String fileLoc, String formatName, String pageModifier, String attachmentName,
                                 String attachmentType) throws DfException
  {
    // Attachment name and type are not passed on; only the file, format and page modifier reach
    // addRendition, always for page 0.
    addRendition(fileLoc, formatName, 0, pageModifier);
  }

  public String getAttachmentAttrValue(int attachmentPosition, String attrName) throws DfException
  {
    // Only the external attachments are searched; small attachments and embedded messages are not.
    IContentInfo[] attachments = m_messageData == null ? null : m_messageData.getAttachments();
    // Only the attribute name contentid is answered; any other name, or no parsed data, gives
    // null.
    if (!"contentid".equals(attrName) || attachments == null)
    {
      return null;
    }
    for (IContentInfo attachment : attachments)
    {
      // The match is by content position, not by array index; the first attachment with that
      // position wins, and no match falls through to null.
      if (attachment.getContentPosition() == attachmentPosition)
      {
        return attachment.getContentId();
      }
    }
    return null;
  }

  public int getTotalAttachmentCount() throws DfException
  {
    return getInt("attachment_count");
  }

  public String getParentMessageId() throws DfException
  {
    return getString("parent_message_id");
  }

  public boolean isArchiveMessage() throws DfException
  {
    // The attribute is read as a string, and only the exact value "1" counts as true.
    return "1".equals(getString("is_archive_message"));
  }

  public void addRouteData(IDfList routeDataList) throws DfException
  {
    IDfSession session = getSession();
    // Addresses are gathered over the whole list, so the duplicate step and the save below run
    // once per call; an empty list still reaches both.
    Set<IMessageAddressData> addresses = new HashSet<IMessageAddressData>();
    for (int i = 0; i < routeDataList.getCount(); i++)
    {
      IRouteData route = (IRouteData) routeDataList.get(i);
      // Each route writes one route table entry from object id, address id, route type and bit
      // mask, with no user data hash id.
      new RouteTable(getObjectId(), route.getMessageAddressId(), route.getRouteType(), route.getRouteBitMask(), null)
            .saveEntry(session);
      IMessageAddressData address = MessagingFactory.getInstance().createMessageAddressData();
      address.setAddress(route.getMessageAddress());
      address.setAddressId(route.getMessageAddressId());
      addresses.add(address);
    }
    // The address manager is chosen by repository name; removeDuplicateEmailAddresses works on the
    // set before saveEmailAddressTableEntries receives it.
    EmailAddressManager addressManager = DocbaseSpecificFactory.getEmailAddressManager(session.getDocbaseName());
    addressManager.removeDuplicateEmailAddresses(session, addresses);
    addressManager.saveEmailAddressTableEntries(session, addresses);
  }

  public void removeRouteData(IDfList routeDataList) throws DfException
  {
    for (int i = 0; i < routeDataList.getCount(); i++)
    {
      IRouteData route = (IRouteData) routeDataList.get(i);
      // Each entry is described by the same values that addRouteData uses; the addresses stay in
      // the address table.
      new RouteTable(getObjectId(), route.getMessageAddressId(), route.getRouteType(), route.getRouteBitMask(), null)
            .removeEntry(getSession());
    }
  }

  public void addRouteUserData(String emailAddressId, int routeType, IMessageRouteUserData routeUserData)
        throws DfException
  {
    IDfSession session = getSession();
    // The address id is written into the caller's object before it is saved, so the passed
    // routeUserData is changed.
    routeUserData.setAddressId(emailAddressId);
    DocbaseSpecificFactory.getMessageRouteUserDataManager(session.getDocbaseName())
          .saveMessageRouteUserData(session, Collections.singleton(routeUserData));
    // The user data is saved first, then the route entry for this address and type gets its hash
    // id; the bit mask passed here is 0.
    new RouteTable(getObjectId(), emailAddressId, routeType, 0, routeUserData.getHashId())
          .updateUserDataHashId(session);
  }

  public void addUserData(IDfList userDataList) throws DfException
  {
    for (int i = 0; i < userDataList.getCount(); i++)
    {
      IUserData userData = (IUserData) userDataList.get(i);
      // Entries are keyed by this object's id string and the tag, and each element is written by
      // its own call.
      UserDataTable.addUserData(getSession(), getObjectId().getId(), userData.getUserTag(), userData.getUserData());
    }
  }

  public void updateUserData(IDfList userDataList) throws DfException
  {
    for (int i = 0; i < userDataList.getCount(); i++)
    {
      IUserData userData = (IUserData) userDataList.get(i);
      UserDataTable.updateUserData(getSession(), getObjectId().getId(), userData.getUserTag(), userData.getUserData());
    }
  }

  public void removeUserData(IDfList userDataList) throws DfException
  {
    for (int i = 0; i < userDataList.getCount(); i++)
    {
      IUserData userData = (IUserData) userDataList.get(i);
      // Removal uses the tag only; the data value of the element is not read.
      UserDataTable.removeUserData(getSession(), getObjectId().getId(), userData.getUserTag());
    }
  }

  /**
   * Unlinks the message from every folder it is in and links it to the target folder.
   */
  public void doMoveMessage(String targetFolder) throws DfException
  {
    // Paths are collected before any unlink, so unlinking cannot shift the folder id positions
    // that the first loop reads.
    List<String> folderPaths = new ArrayList<String>();
    for (int i = 0; i < getFolderIdCount(); i++)
    {
      // Only the first path, at index 0, of each folder is used.
      folderPaths.add(((IDfFolder) getSession().getObject(getFolderId(i))).getFolderPath(0));
    }
    for (String folderPath : folderPaths)
    {
      unlink(folderPath);
    }
    // A target that is already a current folder is unlinked and then linked again; save makes the
    // new links persist.
    link(targetFolder);
    save();
  }

  /**
   * A copy takes its own object id as its message id.
   */
  protected void onSaveAsNew() throws DfException
  {
    // This runs when the object is saved as new, so the copy's message id becomes its own object
    // id instead of the source's message id.
    setString("message_id", getObjectId().getId());
  }

  public String getMessageSubject() throws DfException
  {
    return getString("message_subject");
  }

  public String getMessageId() throws DfException
  {
    return getString("message_id");
  }

  public int getMsgContentPageNumber() throws DfException
  {
    return getInt("msg_content_page_no");
  }
}
