package com.seldevia.message.parser.impl;

import com.seldevia.message.parser.IContentInfo;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One content entry of a parsed message: the message image itself, a small attachment (ATT), an
 * external attachment (EXT) or an embedded message (EMB).
 */
public class ContentInfo implements IContentInfo
{
	private String m_contentFormat = null;
	private String m_contentName = null;
	private byte[] m_content = null;
	private int m_contentTotalSize = 0;
	private String m_contentMimeType = null;
	private String m_externalAttachmentFilePath = null;
	private int m_contentPosition = 0;
	private String m_contentId = null;
	private IMessageArchiveDataInternal m_embeddedMessageData = null;

	public ContentInfo()
	{
	}

	public String getContentFormat()
	{
		return m_contentFormat;
	}

	public void setContentFormat(String contentFormat)
	{
		m_contentFormat = contentFormat;
	}

	/**
	 * False: the message content (getMessageData) is the parsed image itself.
	 */
	public boolean isReference()
	{
		return false;
	}

	public String getContentName()
	{
		return m_contentName;
	}

	public void setContentName(String contentName)
	{
		m_contentName = contentName;
	}

	/**
	 * Returns a new stream over the content bytes, or null when there are none.
	 */
	public InputStream getPrimaryContent()
	{
		if (m_content == null)
		{
			return null;
		}
		return new ByteArrayInputStream(m_content);
	}

	/**
	 * Sets the content bytes that getPrimaryContent streams.
	 */
	public void setPrimaryContent(byte[] content)
	{
		m_content = content;
	}

	public int getPrimaryContentTotalSize()
	{
		return m_contentTotalSize;
	}

	public void setPrimaryContentTotalSize(int contentTotalSize)
	{
		m_contentTotalSize = contentTotalSize;
	}

	public String getContentMimeType()
	{
		return m_contentMimeType;
	}

	public void setContentMimeType(String contentMimeType)
	{
		m_contentMimeType = contentMimeType;
	}

	public String getExternalAttachmentFilePath()
	{
		return m_externalAttachmentFilePath;
	}

	public void setExternalAttachmentFilePath(String externalAttachmentFilePath)
	{
		m_externalAttachmentFilePath = externalAttachmentFilePath;
	}

	public int getContentPosition()
	{
		return m_contentPosition;
	}

	public void setContentPosition(int contentPosition)
	{
		m_contentPosition = contentPosition;
	}

	public String getContentId()
	{
		return m_contentId;
	}

	public void setContentId(String contentId)
	{
		m_contentId = contentId;
	}

	public IMessageArchiveDataInternal getEmbeddedMessageData()
	{
		return m_embeddedMessageData;
	}

	public void setEmbeddedMessageData(IMessageArchiveDataInternal embeddedMessageData)
	{
		m_embeddedMessageData = embeddedMessageData;
	}
}
