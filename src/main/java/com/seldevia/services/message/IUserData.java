package com.seldevia.services.message;

/**
 * User data (tag and data) of a message.
 */
public interface IUserData
{
  public String getUserTag();

  public void setUserTag(String userTag);

  public String getUserData();

  public void setUserData(String userData);
}
