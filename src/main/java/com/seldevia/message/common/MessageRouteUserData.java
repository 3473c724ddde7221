package com.seldevia.message.common;

import com.seldevia.services.message.IMessageRouteUserData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User data of a route: tag/data pairs of an address. The hash id is the lowercase hex MD5 of the
 * pairs written as "tag=data" and joined by ","; two entries are equal when their hash ids are.
 */
public class MessageRouteUserData implements IMessageRouteUserData
{
	private String m_addressId;
	private final LinkedHashMap<String, String> m_userData = new LinkedHashMap<String, String>();

	public MessageRouteUserData()
	{
	}

	public String getHashId()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : m_userData.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest)
			{
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getAddressId()
	{
		return m_addressId;
	}

	public void setAddressId(String addressId)
	{
		m_addressId = addressId;
	}

	public void addUserData(String tag, String data)
	{
		m_userData.put(tag, data);
	}

	public Map<String, String> getUserData()
	{
		return m_userData;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof MessageRouteUserData))
		{
			return false;
		}
		return getHashId().equals(((MessageRouteUserData) obj).getHashId());
	}

	public int hashCode()
	{
		return getHashId().hashCode();
	}
}
