package com.seldevia.services.message.migrated;

import com.seldevia.fc.common.DfException;

/**
 * A message archive object migrated from an earlier store (aspect dmc_migrated_msg_archive).
 */
public interface IMigratedMsgArchive
{
  public String getMessageSubject() throws DfException;

  public String getMessageId() throws DfException;

  /**
   * Returns the content page that holds the message content.
   */
  public int getMsgContentPageNumber() throws DfException;
}
