package com.seldevia.message.common;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.impl.MessageIdentities;
import com.seldevia.services.message.internal.IUserDataInternal;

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
		for (IDfPersistentObject row : findUserData(session, messageObjectId, tag))
		{
			row.setString("user_data", data);
			row.save();
		}
	}

	/**
	 * Destroys the message's entries with that tag.
	 */
	public static void removeUserData(IDfSession session, String messageObjectId, String tag) throws DfException
	{
		for (IDfPersistentObject row : findUserData(session, messageObjectId, tag))
		{
			row.destroy();
		}
	}

	private static List<IDfPersistentObject> findUserData(IDfSession session, String messageObjectId, String tag)
		throws DfException
	{
		return Util.getObjects(session, "select r_object_id from " + TYPE_NAME
			+ " where message_object_id = '" + MessageIdentities.escapeDql(messageObjectId)
			+ "' and user_tag = '" + MessageIdentities.escapeDql(tag) + "'");
	}
}
