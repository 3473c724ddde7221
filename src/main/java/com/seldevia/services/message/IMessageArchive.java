package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

/**
 * A message archive object of the repository.
 */
public interface IMessageArchive
{
  /**
   * Adds routes (IRouteData elements) to the message.
   */
  public void addRouteData(IDfList routeDataList) throws DfException;

  /**
   * Removes routes (IRouteData elements) from the message.
   */
  public void removeRouteData(IDfList routeDataList) throws DfException;

  /**
   * Adds user data to the route of the given address and route type.
   */
  public void addRouteUserData(String emailAddressId, int routeType, IMessageRouteUserData routeUserData)
    throws DfException;

  /**
   * Adds user data (IUserData elements) to the message.
   */
  public void addUserData(IDfList userDataList) throws DfException;

  /**
   * Updates user data (IUserData elements) of the message.
   */
  public void updateUserData(IDfList userDataList) throws DfException;

  /**
   * Removes user data (IUserData elements) from the message.
   */
  public void removeUserData(IDfList userDataList) throws DfException;

  /**
   * Returns the data of the message.
   */
  public IMessageArchiveData getMessageData() throws DfException;

  /**
   * Moves the message from all its folders to the target folder.
   */
  public void doMoveMessage(String targetFolder) throws DfException;

  /**
   * Tells whether the message was imported in archive mode.
   */
  public boolean isArchiveMessage() throws DfException;

  /**
   * Imports the message data into this object.
   */
  public IMessageIdentities doImportMessage(IMessageArchiveDataForImport data, IMessageImportConfig config)
    throws MessageArchiveException;

  /**
   * Exports the message data of this object.
   */
  public IMessageArchiveData doExportMessage(IMessageExportConfig config) throws MessageArchiveException;

  /**
   * Returns an attribute of the attachment at the given position, or null.
   */
  public String getAttachmentAttrValue(int attachmentPosition, String attrName) throws DfException;
}
