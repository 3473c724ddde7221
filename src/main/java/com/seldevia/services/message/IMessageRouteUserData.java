package com.seldevia.services.message;

import java.util.Map;

/**
 * User data (tag/data pairs) of a route, identified by a hash id of the pairs.
 */
public interface IMessageRouteUserData
{
  public String getHashId();

  public String getAddressId();

  public void setAddressId(String addressId);

  public void addUserData(String tag, String data);

  /**
   * Returns the tag/data pairs in insertion order.
   */
  public Map<String, String> getUserData();
}
