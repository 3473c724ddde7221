package com.seldevia.message.parser.impl;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.message.parser.IContentInfo;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data of one message, as the emcmf parser (BinaryDataHandler) reads it, plus the values that
 * the import sets on it (folder paths, parent message id, retention start date, attachment folder).
 */
public class MessageArchiveData implements IMessageArchiveDataInternal
{
	private static final String DQL_MESSAGE_ID_LENGTH = "select attr_length from dm_type where name = 'dm_message_archive' and attr_name = 'message_id'";

	private String m_rawMessageId = null;
	private int m_messageIdLength = 0;
	private String m_messageSubject = null;
	private Calendar m_sentDate = null;
	private Calendar m_receiveDate = null;
	private String m_messageImportance = null;
	private String m_messageSensitivity = null;
	private String m_messageClass = null;
	private String m_messageDocType = null;
	private String m_trackingId = null;
	private String m_logEntry = null;
	private String m_conversationId = null;
	private boolean m_isEncrypted = false;
	private String m_ownerName = null;
	private String m_storageType = null;
	private String m_userGroup = null;
	private IDfList m_fromAddresses = null;
	private IDfList m_toAddresses = null;
	private IDfList m_ccAddresses = null;
	private IDfList m_bccAddresses = null;
	private IDfList m_distAddresses = null;
	private IDfList m_aidAddresses = null;
	private List<IUserData> m_userDataList = null;
	private Map<String, IMessageRouteUserData> m_routeUserData = new LinkedHashMap<String, IMessageRouteUserData>();
	private IContentInfo[] m_attachments = null;
	private IContentInfo[] m_embeddedMessages = null;
	private IContentInfo[] m_smallAttachments = null;
	private int m_attachmentCount = 0;
	private Long m_messageSize = null;
	private IContentInfo m_messageData = null;
	private IDfList m_folderPaths = null;
	private String m_parentMessageId = null;
	private Calendar m_retentionStartDate = null;
	private IDfId m_attachmentFolderId = null;

	public MessageArchiveData()
	{
	}

	/**
	 * Sets the message id as the message holds it: the id, optionally preceded by an id timestamp.
	 */
	public void setMessageId(String rawId)
	{
		m_rawMessageId = rawId;
	}

	/**
	 * Returns the last messageIdLength characters of the raw id when a length was set and the raw
	 * id is longer, else the raw id.
	 */
	public String getMessageId()
	{
		if (hasIdTimestamp())
		{
			return m_rawMessageId.substring(m_rawMessageId.length() - m_messageIdLength);
		}
		return m_rawMessageId;
	}

	/**
	 * Returns the characters of the raw id before the message id, or "" when there are none.
	 */
	public String getIdTimestamp()
	{
		if (hasIdTimestamp())
		{
			return m_rawMessageId.substring(0, m_rawMessageId.length() - m_messageIdLength);
		}
		return "";
	}

	private boolean hasIdTimestamp()
	{
		return m_rawMessageId != null && m_messageIdLength > 0 && m_rawMessageId.length() > m_messageIdLength;
	}

	public void setMessageIdLength(int length)
	{
		m_messageIdLength = length;
	}

	/**
	 * Reads the length of dm_message_archive.message_id from the repository's type table; 0 when
	 * the table has no such row.
	 */
	public int getRepositoryMessageIdLength(IDfSession session) throws DfException
	{
		int length = 0;
		IDfCollection results = null;
		try
		{
			IDfQuery query = new DfQuery();
			query.setDQL(DQL_MESSAGE_ID_LENGTH);
			results = query.execute(session, IDfQuery.DF_READ_QUERY);
			if (results.next())
			{
				length = results.getInt("attr_length");
			}
		}
		finally
		{
			if (results != null)
			{
				results.close();
			}
		}
		return length;
	}

	public String getMessageSubject()
	{
		return m_messageSubject;
	}

	public void setMessageSubject(String messageSubject)
	{
		m_messageSubject = messageSubject;
	}

	public Calendar getSentDate()
	{
		return m_sentDate;
	}

	public void setSentDate(Calendar sentDate)
	{
		m_sentDate = sentDate;
	}

	public Calendar getReceiveDate()
	{
		return m_receiveDate;
	}

	public void setReceiveDate(Calendar receiveDate)
	{
		m_receiveDate = receiveDate;
	}

	public String getMessageImportance()
	{
		return m_messageImportance;
	}

	public void setMessageImportance(String messageImportance)
	{
		m_messageImportance = messageImportance;
	}

	public String getMessageSensitivity()
	{
		return m_messageSensitivity;
	}

	public void setMessageSensitivity(String messageSensitivity)
	{
		m_messageSensitivity = messageSensitivity;
	}

	public String getMessageClass()
	{
		return m_messageClass;
	}

	public void setMessageClass(String messageClass)
	{
		m_messageClass = messageClass;
	}

	public String getMessageDocType()
	{
		return m_messageDocType;
	}

	public void setMessageDocType(String messageDocType)
	{
		m_messageDocType = messageDocType;
	}

	public String getTrackingId()
	{
		return m_trackingId;
	}

	public void setTrackingId(String trackingId)
	{
		m_trackingId = trackingId;
	}

	public String getLogEntry()
	{
		return m_logEntry;
	}

	public void setLogEntry(String logEntry)
	{
		m_logEntry = logEntry;
	}

	public String getConversationId()
	{
		return m_conversationId;
	}

	public void setConversationId(String conversationId)
	{
		m_conversationId = conversationId;
	}

	public boolean getIsEncrypted()
	{
		return m_isEncrypted;
	}

	public void setIsEncrypted(boolean isEncrypted)
	{
		m_isEncrypted = isEncrypted;
	}

	public String getOwnerName()
	{
		return m_ownerName;
	}

	public void setOwnerName(String ownerName)
	{
		m_ownerName = ownerName;
	}

	public String getStorageType()
	{
		return m_storageType;
	}

	public void setStorageType(String storageType)
	{
		m_storageType = storageType;
	}

	public String getUserGroup()
	{
		return m_userGroup;
	}

	public void setUserGroup(String userGroup)
	{
		m_userGroup = userGroup;
	}

	public IDfList getFromAddresses()
	{
		return m_fromAddresses;
	}

	public void setFromAddresses(IDfList fromAddresses)
	{
		m_fromAddresses = fromAddresses;
	}

	public IDfList getToAddresses()
	{
		return m_toAddresses;
	}

	public void setToAddresses(IDfList toAddresses)
	{
		m_toAddresses = toAddresses;
	}

	public IDfList getCcAddresses()
	{
		return m_ccAddresses;
	}

	public void setCcAddresses(IDfList ccAddresses)
	{
		m_ccAddresses = ccAddresses;
	}

	public IDfList getBccAddresses()
	{
		return m_bccAddresses;
	}

	public void setBccAddresses(IDfList bccAddresses)
	{
		m_bccAddresses = bccAddresses;
	}

	public IDfList getDistAddresses()
	{
		return m_distAddresses;
	}

	public void setDistAddresses(IDfList distAddresses)
	{
		m_distAddresses = distAddresses;
	}

	public IDfList getAidAddresses()
	{
		return m_aidAddresses;
	}

	public void setAidAddresses(IDfList aidAddresses)
	{
		m_aidAddresses = aidAddresses;
	}

	/**
	 * Returns the user data (MMD) of the message, or null when it has none.
	 */
	public List<IUserData> getUserDataList()
	{
		return m_userDataList;
	}

	public void setUserDataList(List<IUserData> userDataList)
	{
		m_userDataList = userDataList;
	}

	/**
	 * Returns the route user data of the address id, or null.
	 */
	public IMessageRouteUserData getMessageRouteUserData(String addressId)
	{
		return m_routeUserData.get(addressId);
	}

	/**
	 * Sets the route user data of its address id, replacing any earlier one of that address.
	 */
	public void setMessageRouteUserData(IMessageRouteUserData routeUserData)
	{
		m_routeUserData.put(routeUserData.getAddressId(), routeUserData);
	}

	/**
	 * Returns the route user data of all addresses, those of the embedded messages included (the
	 * import saves only the set of the outermost message, and the routes of an embedded message
	 * refer to theirs by hash id); empty when there is none.
	 */
	public Set<IMessageRouteUserData> getAllMessageRouteUserData() throws DfException
	{
		Set<IMessageRouteUserData> all = new LinkedHashSet<IMessageRouteUserData>(m_routeUserData.values());
		if (m_embeddedMessages != null)
		{
			for (IContentInfo embeddedMessage : m_embeddedMessages)
			{
				all.addAll(embeddedMessage.getEmbeddedMessageData().getAllMessageRouteUserData());
			}
		}
		return all;
	}

	public IContentInfo[] getAttachments()
	{
		return m_attachments;
	}

	public void setAttachments(IContentInfo[] attachments)
	{
		m_attachments = attachments;
	}

	public IContentInfo[] getEmbeddedMessages()
	{
		return m_embeddedMessages;
	}

	public void setEmbeddedMessages(IContentInfo[] embeddedMessages)
	{
		m_embeddedMessages = embeddedMessages;
	}

	public IContentInfo[] getSmallAttachments()
	{
		return m_smallAttachments;
	}

	public void setSmallAttachments(IContentInfo[] smallAttachments)
	{
		m_smallAttachments = smallAttachments;
	}

	public int getAttachmentCount()
	{
		return m_attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount)
	{
		m_attachmentCount = attachmentCount;
	}

	public Long getMessageSize()
	{
		return m_messageSize;
	}

	public void setMessageSize(Long messageSize)
	{
		m_messageSize = messageSize;
	}

	public IContentInfo getMessageData()
	{
		return m_messageData;
	}

	public void setMessageData(IContentInfo messageData)
	{
		m_messageData = messageData;
	}

	public void addFolderPath(String folderPath) throws DfException
	{
		if (m_folderPaths == null)
		{
			m_folderPaths = new DfList();
		}
		m_folderPaths.appendString(folderPath);
	}

	public void setFolderPaths(IDfList folderPaths)
	{
		m_folderPaths = folderPaths;
	}

	public IDfList getFolderPaths()
	{
		return m_folderPaths;
	}

	public String getParentMessageID()
	{
		return m_parentMessageId;
	}

	public void setParentMessageID(String parentObjectId)
	{
		m_parentMessageId = parentObjectId;
	}

	public Calendar getRetentionStartDate()
	{
		return m_retentionStartDate;
	}

	public void setRetentionStartDate(Calendar date)
	{
		m_retentionStartDate = date;
	}

	/**
	 * Returns the attachments folder id, DfId.DF_NULLID when unset or set to null.
	 */
	public IDfId getAttachmentFolderId()
	{
		if (m_attachmentFolderId == null)
		{
			return DfId.DF_NULLID;
		}
		return m_attachmentFolderId;
	}

	public void setAttachmentFolderId(IDfId folderId)
	{
		m_attachmentFolderId = folderId;
	}
}
