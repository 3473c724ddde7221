package com.seldevia.services.message;

/**
 * An e-mail address and its address id.
 */
public interface IMessageAddressData
{
  public String getAddress();

  public void setAddress(String address);

  public String getAddressId();

  public void setAddressId(String addressId);
}
