package com.seldevia.services.message.internal;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.services.message.IMessageArchive;

/**
 * Internal view of a message archive object.
 */
public interface IMessageArchiveInternal extends IDfSysObject, IMessageArchive
{
  /**
   * Adds the file as a rendition of the message, with the page modifier
   * ("attach_&lt;position&gt;") of the attachment.
   */
  public void setFileAsRendition(String fileLoc, String formatName, String pageModifier, String attachmentName,
                                 String attachmentType) throws DfException;

  /**
   * Sets the parsed data of the message.
   */
  public void setEmailMessageData(IMessageArchiveDataInternal data) throws DfException;

  public String getParentMessageId() throws DfException;

  public int getTotalAttachmentCount() throws DfException;
}
