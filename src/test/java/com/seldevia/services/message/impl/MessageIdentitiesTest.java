/*
 * Imports one message into /Mail/Ids, then checks that MessageIdentities resolves it from its
 * 50-character message id, from the imported object id or from a file with the same content, and
 * how isMessageExists answers ids of other lengths and characters.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.MessageArchiveException;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MessageIdentitiesTest extends MessageServiceTestBase
{
  private final String m_messageId = messageId("<id-1@example.com>");

  private IMessageIdentities importMessage() throws Exception
  {
    File file = messageFile(Emcmf.message(m_messageId, "Identities"));
    return m_service.importMessageFile(file.getAbsolutePath(), importConfig("/Mail/Ids", true));
  }

  @Test
  public void resolvesByMessageIdByObjectIdAndByFile() throws Exception
  {
    IMessageIdentities imported = importMessage();
    IDfSession session = session();

    MessageIdentities byMessageId = new MessageIdentities(m_messageId);
    byMessageId.resolveIdentities(session);
    assertEquals(imported.getObjectId(), byMessageId.getObjectId());
    // Resolution drops the 8-character date prefix that messageId adds: the prefix, 24 zeros and
    // the 18-character suffix make 50 characters, and the 42 after the prefix are expected here.
    assertEquals(m_messageId.substring(8), byMessageId.getMessageId());

    MessageIdentities byObjectId = new MessageIdentities(imported.getObjectId());
    byObjectId.resolveIdentities(session);
    assertEquals(m_messageId.substring(8), byObjectId.getMessageId());

    // This writes the same content to a new temporary file. Resolving by path yields the message
    // id, but the object id stays null even though that message was imported.
    File file = messageFile(Emcmf.message(m_messageId, "Identities"));
    MessageIdentities byFile = new MessageIdentities(file.getAbsolutePath());
    byFile.resolveIdentities(session);
    assertEquals(m_messageId.substring(8), byFile.getMessageId());
    assertNull(byFile.getObjectId());
  }

  @Test
  public void messageIdLengthRules() throws Exception
  {
    importMessage();
    assertTrue(m_service.isMessageExists(new MessageIdentities(m_messageId)));
    // Both the full 50-character id and its 42-character remainder find the imported message.
    assertTrue(m_service.isMessageExists(new MessageIdentities(m_messageId.substring(8))));
    assertFalse(m_service.isMessageExists(new MessageIdentities("abcdefghijklmnopqrstuvwx")));
    assertFalse(m_service.isMessageExists(new MessageIdentities("0900000000000fff")));
    // A 16-character string with non-hexadecimal characters and an 8-character string must fail
    // with a NumberFormatException cause. The well-formed 24- and 16-character strings above are
    // just not found.
    for (String wrong : new String[] {"zz00000000000fff", "short-id"})
    {
      try
      {
        m_service.isMessageExists(new MessageIdentities(wrong));
        fail("accepted " + wrong);
      }
      catch (MessageArchiveException e)
      {
        assertTrue(e.getCause() instanceof NumberFormatException);
      }
    }
  }
}
