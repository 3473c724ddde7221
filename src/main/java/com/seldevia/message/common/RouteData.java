/*
 * Holds the address id, address, route type and bit mask of one route, and no setter checks its
 * value. It has no message object id, no user data hash id and no equals, so two instances compare
 * by identity.
 */
package com.seldevia.message.common;

import com.seldevia.services.message.IRouteData;

/**
 * A route of a message: address id, address, route type and route bit mask.
 */
public class RouteData implements IRouteData
{
	private String m_messageAddressId;
	private String m_messageAddress;
	private int m_routeType;
	/**
	 * RouteTable stores such a mask as its decimal string, so 3 is stored as "3".
	 * Util.decodeRouteBitFlags reads it back.
	 */
	private int m_routeBitMask;

	public RouteData()
	{
	}

	public String getMessageAddressId()
	{
		return m_messageAddressId;
	}

	public void setMessageAddressId(String addressId)
	{
		m_messageAddressId = addressId;
	}

	public int getRouteBitMask()
	{
		return m_routeBitMask;
	}

	public void setRouteBitMask(int routeBitMask)
	{
		m_routeBitMask = routeBitMask;
	}

	public int getRouteType()
	{
		return m_routeType;
	}

	public void setRouteType(int routeType)
	{
		m_routeType = routeType;
	}

	public String getMessageAddress()
	{
		return m_messageAddress;
	}

	public void setMessageAddress(String address)
	{
		m_messageAddress = address;
	}
}
