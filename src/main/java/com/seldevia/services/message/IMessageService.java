/*
 * Declares the public operations of the message archive service. Imports read an emcmf source in
 * one of four forms (URL, stream, file path or bytes) under an import config and return the
 * identities of the stored message. Exports take those identities and an export config and give
 * the result in the same four forms. Delete, existence checks, route and user data changes, copy,
 * move and folder links all address the message by its identities, so a caller keeps the returned
 * IMessageIdentities. Errors come back as MessageArchiveException.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.IDfList;

import java.io.InputStream;
import java.net.URL;

/**
 * The message archive service: import, export and maintenance of archived messages.
 */
public interface IMessageService
{
  public IMessageIdentities importMessageURL(URL emcmfFile, IMessageImportConfig config) throws MessageArchiveException;

  public IMessageIdentities importMessageStream(InputStream emcmfStream, IMessageImportConfig config)
    throws MessageArchiveException;

  public IMessageIdentities importMessageFile(String emcmfFilePath, IMessageImportConfig config)
    throws MessageArchiveException;

  public IMessageIdentities importMessageBytes(byte[] emcmfBytes, IMessageImportConfig config)
    throws MessageArchiveException;

  public URL exportMessageURL(IMessageIdentities identities, IMessageExportConfig config)
    throws MessageArchiveException;

  public InputStream exportMessageStream(IMessageIdentities identities, IMessageExportConfig config)
    throws MessageArchiveException;

  public String exportMessageFile(IMessageIdentities identities, IMessageExportConfig config)
    throws MessageArchiveException;

  public byte[] exportMessageBytes(IMessageIdentities identities, IMessageExportConfig config)
    throws MessageArchiveException;

  /**
   * The factory creates the configs, identities, routes and user data objects that the other
   * methods take; the example host fetches it before it builds any config.
   */
  public IMessagingFactory getMessagingFactory() throws MessageArchiveException;

  public void deleteMessage(IMessageIdentities identities) throws MessageArchiveException;

  /**
   * @deprecated Use isMessageExists() instead.
   */
  @Deprecated
  public boolean isMessagePresent(IMessageIdentities identities) throws MessageArchiveException;

  /**
   * This replaces isMessagePresent and takes the same identities.
   */
  public boolean isMessageExists(IMessageIdentities identities) throws MessageArchiveException;

  public void addMessageRouteData(IMessageIdentities identities, IDfList routeDataList)
    throws MessageArchiveException;

  public void removeMessageRouteData(IMessageIdentities identities, IDfList routeDataList)
    throws MessageArchiveException;

  /**
   * The route is chosen by address id and route type, where the route type is one of the codes
   * listed on IRouteData, 1 for from through 6 for aid.
   */
  public void addRouteUserData(IMessageIdentities identities, String emailAddressId, int routeType,
                               IMessageRouteUserData routeUserData) throws MessageArchiveException;

  public void addMessageUserData(IMessageIdentities identities, IDfList userDataList) throws MessageArchiveException;

  public void updateMessageUserData(IMessageIdentities identities, IDfList userDataList)
    throws MessageArchiveException;

  public void removeMessageUserData(IMessageIdentities identities, IDfList userDataList)
    throws MessageArchiveException;

  /**
   * Unlike moveMessage, this returns identities, because the copy is a message of its own; keep
   * them to address the copy later.
   */
  public IMessageIdentities copyMessage(IMessageIdentities identities, String targetFolder)
    throws MessageArchiveException;

  public void moveMessage(IMessageIdentities identities, String targetFolder) throws MessageArchiveException;

  /**
   * @deprecated Use linkMessage() instead.
   */
  @Deprecated
  public void addMessageFolderLink(IMessageIdentities identities, String folderSpec)
    throws MessageArchiveException;

  public void linkMessage(IMessageIdentities identities, String folderSpec) throws MessageArchiveException;

  /**
   * @deprecated Use unlinkMessage() instead.
   */
  @Deprecated
  public void removeMessageFolderLink(IMessageIdentities identities, String folderSpec)
    throws MessageArchiveException;

  public void unlinkMessage(IMessageIdentities identities, String folderSpec) throws MessageArchiveException;

  /**
   * No identities are passed: the call works on a list of addresses only and is not tied to one
   * message.
   */
  public void addMessageAddress(IDfList mailAddressList) throws MessageArchiveException;

  public String getVersion();
}
