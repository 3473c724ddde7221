package com.seldevia.message.parser;

import com.seldevia.fc.common.DfException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.io.IOException;
import java.io.InputStream;

/**
 * A content of a message: the message body, an attachment or an embedded message.
 */
public interface IContentInfo
{
	public String getContentFormat() throws DfException;

	/**
	 * True when the content is a file named getContentName() in the attachment directory.
	 */
	public boolean isReference() throws DfException;

	public String getContentName() throws DfException;

	/**
	 * Returns the content, or null.
	 */
	public InputStream getPrimaryContent() throws IOException;

	public int getPrimaryContentTotalSize() throws DfException;

	public String getContentMimeType() throws DfException;

	public String getExternalAttachmentFilePath() throws DfException;

	public int getContentPosition() throws DfException;

	/**
	 * Returns the parsed data of an embedded message.
	 */
	public IMessageArchiveDataInternal getEmbeddedMessageData() throws DfException;

	/**
	 * Returns the content id of an external attachment, or null.
	 */
	public String getContentId() throws DfException;
}
