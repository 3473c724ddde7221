package com.seldevia.services.message.impl;

import com.seldevia.fc.common.IDfId;
import com.seldevia.message.common.AddressData;
import com.seldevia.message.common.MessageRouteUserData;
import com.seldevia.message.common.RouteData;
import com.seldevia.message.common.UserData;
import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IMessagingFactory;
import com.seldevia.services.message.IRouteData;
import com.seldevia.services.message.IUserData;

/**
 * DESCRIPTION: This class is a factory for implementations of the messaging
 * interfaces.
 */
public class MessagingFactory implements IMessagingFactory
{
  // ///////////////////////////////////////////////////////////////////////
  // PRIVATE INTERFACE
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Constructor is private, as specified by the design pattern for a singleton
   * object.
   */
  private MessagingFactory()
  {
    return;
  }

  /**
   * Returns a reference to the single instance of this object, as specified by
   * the design pattern for a singleton object.
   */
  static synchronized MessagingFactory getInstance()
  {
    // The method is synchronized, so concurrent first calls still create only one instance.
    if (s_instance == null)
    {
      s_instance = new MessagingFactory();
    }
    return s_instance;
  }

  // ///////////////////////////////////////////////////////////////////////
  // PUBLIC INTERFACE
  // ///////////////////////////////////////////////////////////////////////

  public IMessageAddressData createMessageAddressData()
  {
    return new AddressData();
  }

  public IMessageIdentities createMessageIdentities(IDfId objectId,
                                                    String messageId)
  {
    // Either identity may be null here. The missing one is filled in later by resolveIdentities.
    return new MessageIdentities(objectId, messageId);
  }

  public IRouteData createRouteData()
  {
    return new RouteData();
  }

  public IMessageRouteUserData createRouteUserData()
  {
    return new MessageRouteUserData();
  }

  public IUserData createUserData()
  {
    return new UserData();
  }

  public IMessageImportConfig createMessageImportConfig()
  {
    // The config constructors are protected. This factory can call them because it is in the same
    // package.
    return new MessageImportConfig();
  }

  public IMessageExportConfig createMessageExportConfig()
  {
    // Each call returns a new configuration, so settings are never shared between callers.
    return new MessageExportConfig();
  }

  // ///////////////////////////////////////////////////////////////////////
  // MEMBERS
  // ///////////////////////////////////////////////////////////////////////

  private static MessagingFactory s_instance;
}
