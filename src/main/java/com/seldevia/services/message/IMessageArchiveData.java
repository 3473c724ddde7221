package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * Data of an archived message.
 */
public interface IMessageArchiveData
{
  /**
   * Returns the message identifier.
   */
  public String getMessageId() throws DfException;

  /**
   * Returns the number of attachments (attachments, external attachments and embedded messages).
   */
  public int getAttachmentCount() throws DfException;
}
