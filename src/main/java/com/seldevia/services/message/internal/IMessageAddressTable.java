package com.seldevia.services.message.internal;

/**
 * The parts of an e-mail address, as filled in by the address formats.
 */
public interface IMessageAddressTable
{
  public String getAddress();

  public void setAddress(String address);

  public String getFriendlyName();

  public void setFriendlyName(String friendlyName);

  public String getMailUser();

  public void setMailUser(String mailUser);

  public String getPrimaryDomain();

  public void setPrimaryDomain(String primaryDomain);

  public String getSubDomain();

  public void setSubDomain(String subDomain);

  public void setAddrType(int addrType);
}
