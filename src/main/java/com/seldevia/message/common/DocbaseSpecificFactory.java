package com.seldevia.message.common;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the table managers. The address managers are kept one per repository name, so that
 * every caller on a repository shares the address id cache.
 */
public class DocbaseSpecificFactory
{
	private static final Map<String, EmailAddressManager> s_emailAddressManagers = new HashMap<String, EmailAddressManager>();

	public static EmailAddressManager getEmailAddressManager(String docbaseName)
	{
		synchronized (s_emailAddressManagers)
		{
			return s_emailAddressManagers.computeIfAbsent(docbaseName, name -> new EmailAddressManager());
		}
	}

	public static MessageRouteUserDataManager getMessageRouteUserDataManager(String docbaseName) throws DfException
	{
		return new MessageRouteUserDataManager();
	}

	public static AttachmentsManager getAttachmentsManager(IDfSession session) throws DfException
	{
		return new AttachmentsManager(session);
	}
}
