/*
 * Holds one tag and data pair with the id of its message. UserDataTable.saveAllUserData casts each
 * list entry to IUserDataInternal to read this id, and saves the pair under it.
 */
package com.seldevia.message.common;

import com.seldevia.services.message.internal.IUserDataInternal;

/**
 * User data (tag and data) of a message.
 */
public class UserData implements IUserDataInternal
{
	private String m_userTag;
	private String m_userData;
	/**
	 * Written as given to message_object_id.
	 */
	private String m_messageObjectId;

	public UserData()
	{
	}

	public String getUserTag()
	{
		return m_userTag;
	}

	public void setUserTag(String userTag)
	{
		m_userTag = userTag;
	}

	public String getUserData()
	{
		return m_userData;
	}

	public void setUserData(String userData)
	{
		m_userData = userData;
	}

	public String getMessageObjectId()
	{
		return m_messageObjectId;
	}

	public void setMessageObjectId(String messageObjectId)
	{
		m_messageObjectId = messageObjectId;
	}
}
