package com.seldevia.message.common;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.impl.MessageIdentities;

import java.util.Map;
import java.util.Set;

/**
 * Saves route user data: the tag and data pairs of a hash id, one dm_message_route_user_data
 * object a pair. Routes refer to the pairs by hash id, so the pairs of a hash id are stored once.
 * Obtained from DocbaseSpecificFactory.getMessageRouteUserDataManager.
 */
public class MessageRouteUserDataManager
{
	private static final String TYPE_NAME = "dm_message_route_user_data";

	MessageRouteUserDataManager()
	{
	}

	/**
	 * Saves the pairs of each entry, in their order, unless pairs with its hash id are already
	 * stored.
	 */
	public void saveMessageRouteUserData(IDfSession session, Set<? extends IMessageRouteUserData> routeUserData)
		throws DfException
	{
		for (IMessageRouteUserData entry : routeUserData)
		{
			String hashId = entry.getHashId();
			IDfId id = session.getIdByQualification(TYPE_NAME + " where hash_id = '"
				+ MessageIdentities.escapeDql(hashId) + "'");
			if (id != null && !id.isNull())
			{
				continue;
			}
			for (Map.Entry<String, String> pair : entry.getUserData().entrySet())
			{
				IDfPersistentObject row = session.newObject(TYPE_NAME);
				row.setString("hash_id", hashId);
				row.setString("user_tag", pair.getKey());
				row.setString("user_data", pair.getValue());
				row.save();
			}
		}
	}
}
