package com.seldevia.services.message;

/**
 * A route of a message: an address and its route type
 * (1 from, 2 to, 3 cc, 4 bcc, 5 dist, 6 aid).
 */
public interface IRouteData
{
  public String getMessageAddressId();

  public void setMessageAddressId(String addressId);

  public int getRouteBitMask();

  public void setRouteBitMask(int routeBitMask);

  public int getRouteType();

  public void setRouteType(int routeType);

  public String getMessageAddress();

  public void setMessageAddress(String address);
}
