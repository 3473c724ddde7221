/*
 * Hands out the data and config objects that the message service methods take, so callers never
 * name implementation classes. Identities are built from an object id and a message id.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.IDfId;

/**
 * Creates the data objects of the message service.
 */
public interface IMessagingFactory
{
  public IMessageAddressData createMessageAddressData();

  public IMessageIdentities createMessageIdentities(IDfId objectId, String messageId);

  public IRouteData createRouteData();

  public IMessageRouteUserData createRouteUserData();

  public IUserData createUserData();

  public IMessageImportConfig createMessageImportConfig();

  public IMessageExportConfig createMessageExportConfig();
}
