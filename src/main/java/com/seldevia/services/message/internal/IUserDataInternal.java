package com.seldevia.services.message.internal;

import com.seldevia.services.message.IUserData;

/**
 * User data bound to a message object.
 */
public interface IUserDataInternal extends IUserData
{
  public void setMessageObjectId(String messageObjectId);

  public String getMessageObjectId();
}
