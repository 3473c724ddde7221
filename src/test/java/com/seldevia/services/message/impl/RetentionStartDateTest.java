/*
 * Imports a parent message that embeds a child message in an EMB record, with materialize set. It
 * expects both stored objects to get a retention_start_date of UTC midnight on the date in
 * messageId's prefix, not the later time in the child's RDT record.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import org.junit.Test;

import java.time.Instant;

import static org.junit.Assert.assertEquals;

public class RetentionStartDateTest extends MessageServiceTestBase
{
  @Test
  public void materializedImportStoresMidnightOfTheReceiveDateOnParentAndEmbeddedMessage() throws Exception
  {
    Emcmf child = Emcmf.message(messageId("<child@example.com>"), "Child").record("RDT", "2024-01-05 10:00:00");
    Emcmf parent = Emcmf.message(messageId("<parent@example.com>"), "Parent").record("EMB", "1", child.toBytes());
    IMessageImportConfig config = importConfig("/Mail/Retention", true);
    config.setMaterialize(true);
    IMessageIdentities ids = m_service.importMessageFile(messageFile(parent).getAbsolutePath(), config);

    IDfSession session = session();
    // This is UTC midnight of the date that messageId puts in front of every id.
    long midnight = Instant.parse("2024-01-02T00:00:00Z").toEpochMilli();
    IDfSysObject message = (IDfSysObject) session.getObject(ids.getObjectId());
    assertEquals(midnight, message.getTime("retention_start_date").getDate().getTime());
    // The embedded message is found through its parent_message_id, which holds the parent's object
    // id.
    IDfSysObject embedded = (IDfSysObject) session.getObjectByQualification(
          "dm_message_archive where parent_message_id = '" + ids.getObjectId().getId() + "'");
    assertEquals(midnight, embedded.getTime("retention_start_date").getDate().getTime());
  }
}
