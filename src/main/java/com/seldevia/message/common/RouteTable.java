package com.seldevia.message.common;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.impl.MessageIdentities;

import java.util.List;
import java.util.Objects;

/**
 * One route of a message: the address it went to or came from, the route type and the route bit
 * flags, stored as a dm_message_route object.
 */
public class RouteTable
{
	private static final String TYPE_NAME = "dm_message_route";

	private IDfId m_messageObjectId;
	private String m_addressId;
	private int m_routeType;
	private int m_routeBitMask;
	private String m_userDataHashId;

	public RouteTable(IDfId messageObjectId, String addressId, int routeType, int routeBitMask, String userDataHashId)
	{
		m_messageObjectId = messageObjectId;
		m_addressId = addressId;
		m_routeType = routeType;
		m_routeBitMask = routeBitMask;
		m_userDataHashId = userDataHashId;
	}

	/**
	 * Saves this route as a new dm_message_route object. The bit flags are stored as the decimal
	 * string of the mask, e.g. 3 gives "3".
	 */
	public void saveEntry(IDfSession session) throws DfException
	{
		IDfPersistentObject route = session.newObject(TYPE_NAME);
		route.setString("message_object_id", getMessageObjectIdString());
		route.setString("addr_id", m_addressId);
		route.setInt("route_type", m_routeType);
		route.setString("route_bit_flags", Integer.toString(m_routeBitMask));
		route.setString("route_user_data_hash_id", m_userDataHashId);
		route.save();
	}

	/**
	 * Destroys the routes of this message with this address id and route type, whatever their
	 * bit flags.
	 */
	public void removeEntry(IDfSession session) throws DfException
	{
		for (IDfPersistentObject route : findRoutes(session))
		{
			route.destroy();
		}
	}

	/**
	 * Sets the route user data hash id of this entry on the routes of this message with this
	 * address id and route type.
	 */
	public void updateUserDataHashId(IDfSession session) throws DfException
	{
		for (IDfPersistentObject route : findRoutes(session))
		{
			route.setString("route_user_data_hash_id", m_userDataHashId);
			route.save();
		}
	}

	private List<IDfPersistentObject> findRoutes(IDfSession session) throws DfException
	{
		return Util.getObjects(session, "select r_object_id from " + TYPE_NAME
			+ " where message_object_id = '" + MessageIdentities.escapeDql(getMessageObjectIdString())
			+ "' and addr_id = '" + MessageIdentities.escapeDql(m_addressId)
			+ "' and route_type = " + m_routeType);
	}

	private String getMessageObjectIdString()
	{
		return m_messageObjectId == null ? null : m_messageObjectId.getId();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		RouteTable that = (RouteTable) o;
		return m_routeType == that.m_routeType
			&& m_routeBitMask == that.m_routeBitMask
			&& Objects.equals(getMessageObjectIdString(), that.getMessageObjectIdString())
			&& Objects.equals(m_addressId, that.m_addressId)
			&& Objects.equals(m_userDataHashId, that.m_userDataHashId);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getMessageObjectIdString(), m_addressId, m_routeType, m_routeBitMask, m_userDataHashId);
	}
}
