package com.seldevia.message.common;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.impl.MessageIdentities;
import com.seldevia.services.message.internal.IUserDataInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * The user data (tag and data pairs) of a message, one dm_message_user_data object a pair.
 */
public class UserDataTable
{
	private static final String TYPE_NAME = "dm_message_user_data";

	/**
	 * Saves one object per entry, in list order. Each entry carries its message object id. A null
	 * or empty list saves nothing.
	 */
	public static void saveAllUserData(IDfSession session, List<IUserData> userDataList) throws DfException
	{
		if (userDataList == null)
		{
			return;
		}
		for (IUserData userData : userDataList)
		{
			addUserData(session, ((IUserDataInternal) userData).getMessageObjectId(),
				userData.getUserTag(), userData.getUserData());
		}
	}

	public static void addUserData(IDfSession session, String messageObjectId, String tag, String data)
		throws DfException
	{
		IDfPersistentObject row = session.newObject(TYPE_NAME);
		row.setString("message_object_id", messageObjectId);
		row.setString("user_tag", tag);
		row.setString("user_data", data);
		row.save();
	}

	/**
	 * Sets the data of the message's entries with that tag. A tag the message does not have is
	 * left alone.
	 */
	public static void updateUserData(IDfSession session, String messageObjectId, String tag, String data)
		throws DfException
	{
		for (IDfId id : findUserDataIds(session, messageObjectId, tag))
		{
			IDfPersistentObject row = session.getObject(id);
			if (row != null)
			{
				row.setString("user_data", data);
				row.save();
			}
		}
	}

	/**
	 * Destroys the message's entries with that tag.
	 */
	public static void removeUserData(IDfSession session, String messageObjectId, String tag) throws DfException
	{
		for (IDfId id : findUserDataIds(session, messageObjectId, tag))
		{
			IDfPersistentObject row = session.getObject(id);
			if (row != null)
			{
				row.destroy();
			}
		}
	}

	/**
	 * The ids are read first and the collection is closed before any object is changed.
	 */
	private static List<IDfId> findUserDataIds(IDfSession session, String messageObjectId, String tag)
		throws DfException
	{
		String dql = "select r_object_id from " + TYPE_NAME
			+ " where message_object_id = '" + MessageIdentities.escapeDql(messageObjectId)
			+ "' and user_tag = '" + MessageIdentities.escapeDql(tag) + "'";
		List<IDfId> ids = new ArrayList<IDfId>();
		IDfQuery query = new DfQuery(dql);
		IDfCollection coll = query.execute(session, IDfQuery.DF_READ_QUERY);
		try
		{
			while (coll.next())
			{
				ids.add(coll.getId("r_object_id"));
			}
		}
		finally
		{
			coll.close();
		}
		return ids;
	}
}
