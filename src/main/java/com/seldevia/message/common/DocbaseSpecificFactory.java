package com.seldevia.message.common;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the table managers. The address and route user data managers are kept one per
 * repository name, so that every caller on a repository shares the address id cache.
 */
public class DocbaseSpecificFactory
{
	private static final Map<String, EmailAddressManager> s_emailAddressManagers = new HashMap<String, EmailAddressManager>();
	private static final Map<String, MessageRouteUserDataManager> s_routeUserDataManagers = new HashMap<String, MessageRouteUserDataManager>();

	public static EmailAddressManager getEmailAddressManager(String docbaseName)
	{
		synchronized (s_emailAddressManagers)
		{
			EmailAddressManager manager = s_emailAddressManagers.get(docbaseName);
			if (manager == null)
			{
				manager = new EmailAddressManager();
				s_emailAddressManagers.put(docbaseName, manager);
			}
			return manager;
		}
	}

	public static MessageRouteUserDataManager getMessageRouteUserDataManager(String docbaseName) throws DfException
	{
		synchronized (s_routeUserDataManagers)
		{
			MessageRouteUserDataManager manager = s_routeUserDataManagers.get(docbaseName);
			if (manager == null)
			{
				manager = new MessageRouteUserDataManager();
				s_routeUserDataManagers.put(docbaseName, manager);
			}
			return manager;
		}
	}

	public static AttachmentsManager getAttachmentsManager(IDfSession session) throws DfException
	{
		return new AttachmentsManager(session);
	}
}
