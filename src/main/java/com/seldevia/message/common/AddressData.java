/*
 * Holds one address with its id and the parts a parser splits it into. EmailAddressManager fills
 * one with the address text and lets the parser of the address type set the other parts. Equality
 * and hash use only the address id.
 */
package com.seldevia.message.common;

import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.internal.IMessageAddressTable;

/**
 * An e-mail address with its id and parsed parts. Two entries are equal when their address ids
 * are equal.
 */
public class AddressData implements IMessageAddressData, IMessageAddressTable
{
	/**
	 * When EmailAddressManager fills this, it holds the text after the first colon: "TYPE:a@b"
	 * gives "a@b". With no colon, it holds the whole address.
	 */
	private String m_address;
	private String m_addressId;
	private String m_friendlyName;
	private String m_mailUser;
	private String m_primaryDomain;
	private String m_subDomain;
	private int m_addrType;

	public AddressData()
	{
	}

	public String getAddress()
	{
		return m_address;
	}

	public void setAddress(String address)
	{
		m_address = address;
	}

	public String getAddressId()
	{
		return m_addressId;
	}

	public void setAddressId(String addressId)
	{
		m_addressId = addressId;
	}

	public String getFriendlyName()
	{
		return m_friendlyName;
	}

	public void setFriendlyName(String friendlyName)
	{
		m_friendlyName = friendlyName;
	}

	public String getMailUser()
	{
		return m_mailUser;
	}

	public void setMailUser(String mailUser)
	{
		m_mailUser = mailUser;
	}

	public String getPrimaryDomain()
	{
		return m_primaryDomain;
	}

	public void setPrimaryDomain(String primaryDomain)
	{
		m_primaryDomain = primaryDomain;
	}

	public String getSubDomain()
	{
		return m_subDomain;
	}

	public void setSubDomain(String subDomain)
	{
		m_subDomain = subDomain;
	}

	public int getAddrType()
	{
		return m_addrType;
	}

	public void setAddrType(int addrType)
	{
		m_addrType = addrType;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof AddressData))
		{
			return false;
		}
		String otherId = ((AddressData) obj).m_addressId;
		// Two entries with null ids are equal. Entries with the same id but different addresses
		// are also equal, so a hash set keeps only the first one added.
		return m_addressId == null ? otherId == null : m_addressId.equals(otherId);
	}

	public int hashCode()
	{
		// Matches equals: a null id hashes to 0.
		return m_addressId == null ? 0 : m_addressId.hashCode();
	}
}
