/*
 * Tests message export through m_service against images built with Emcmf. Most tests first import
 * a full message, then export it as a file, URL, stream or byte array and compare the result with
 * the stored image. Records appended to an exported file are parsed back by appendedRecords. An
 * exported file is also imported into a second repository, and its route and user data rows are
 * compared with the first. m_image is set only by importFull, so a test that reads it must call
 * importFull first.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfList;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.MessageArchiveException;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExportTest extends MessageServiceTestBase
{
  /**
   * Shared by the EMB record in importFull and by the check on the exported inner message file.
   */
  private static final String INNER_ID = messageId("inner");

  /**
   * The image of the last importFull call; exports are compared with it byte for byte.
   */
  private byte[] m_image;

  /** Imports a message with MMD, RMD, an EXT attachment and an EMB message, archive mode. */
  private IMessageIdentities importFull() throws Exception
  {
    // The EXT record's last field names this file, so it must exist before the import reads the
    // message.
    attachmentFile("notes.txt", "attached text");
    // The EMB value is a byte array, so Emcmf writes the nested image as a raw-bytes field rather
    // than a string.
    Emcmf message = Emcmf.message(messageId("outer"), "Outer").record("MMD", "k1=v1")
          .record("RMD", "a1;t1=x,t2=y").record("EXT", "1", "notes.txt", "text/plain", "notes.txt")
          .record("EMB", "2", Emcmf.message(INNER_ID, "Inner").toBytes());
    m_image = message.toBytes();
    // The second argument is true here, as in the other archive-mode imports.
    return m_service.importMessageFile(messageFile(message).getPath(), importConfig("/Mail/In", true));
  }

  private IMessageExportConfig includeAll(IMessageExportConfig config)
  {
    // These three options turn on the MMD, RMD and ART records that appendedRecords later reads
    // back.
    config.getProperties().put("include_mmd", "true");
    config.getProperties().put("include_rmd", "true");
    config.getProperties().put("include_art", Boolean.TRUE);
    return config;
  }

  /**
   * Advances buf by the given number of bytes and decodes them as UTF-16LE.
   */
  private static String utf16(ByteBuffer buf, int bytes)
  {
    byte[] data = new byte[bytes];
    buf.get(data);
    return new String(data, StandardCharsets.UTF_16LE);
  }

  /** Reads the appended records (name, value) from the end of the stored image on. */
  private Map<String, String> appendedRecords(byte[] file, int from)
  {
    // Reading starts at the given offset, just past the stored image, and goes on to the end of
    // the file.
    ByteBuffer buf = ByteBuffer.wrap(file, from, file.length - from).order(ByteOrder.LITTLE_ENDIAN);
    Map<String, String> records = new HashMap<String, String>();
    while (buf.hasRemaining())
    {
      int rest = buf.getInt();
      int start = buf.position();
      // Each record must be a string-typed name of six bytes, which is three UTF-16 units,
      // followed by one string value.
      assertEquals(2, buf.get());
      assertEquals(6, buf.getInt());
      String name = utf16(buf, 6);
      assertEquals(2, buf.get());
      int valueLength = buf.getInt();
      String value = utf16(buf, valueLength);
      // The record length must equal the bytes consumed. Example: MMD "k1=v1" takes 11 bytes for
      // its name field and 1 + 4 + 10 = 15 for its value field, so 26.
      assertEquals(rest, buf.position() - start);
      // A repeated record name keeps only its last value.
      records.put(name, value);
    }
    return records;
  }

  private static String rows(IDfSession session, String dql, String... columns) throws Exception
  {
    // The TreeSet sorts the rows and drops duplicates, so the result does not depend on row order.
    // Each column value is followed by "|".
    TreeSet<String> rows = new TreeSet<String>();
    IDfCollection coll = new DfQuery(dql).execute(session, IDfQuery.DF_READ_QUERY);
    while (coll.next())
    {
      StringBuilder row = new StringBuilder();
      for (String column : columns)
      {
        row.append(coll.getString(column)).append('|');
      }
      rows.add(row.toString());
    }
    coll.close();
    return rows.toString();
  }

  /** Routes with their addresses, user data and route user data of the message with the id. */
  private static String messageRows(IDfSession session, String messageId) throws Exception
  {
    // Archive rows store the message id without its first eight characters.
    String objectId = session.getObjectByQualification("dm_message_archive where message_id = '"
          + messageId.substring(8) + "'").getObjectId().getId();
    // The three sorted row sets are joined into one string: routes with their addresses, message
    // user data, and route user data by hash. The hash ids are included, so equal strings also
    // need equal hashes in both repositories.
    return rows(session, "select r.addr_id, r.route_type, r.route_bit_flags, r.route_user_data_hash_id, a.email_addr"
          + " from dm_message_route r, dm_message_address a where r.addr_id = a.addr_id and r.message_object_id = '"
          + objectId + "'", "addr_id", "route_type", "route_bit_flags", "route_user_data_hash_id", "email_addr")
          + rows(session, "select user_tag, user_data from dm_message_user_data where message_object_id = '"
          + objectId + "'", "user_tag", "user_data")
          + rows(session, "select u.hash_id, u.user_tag, u.user_data from dm_message_route_user_data u, dm_message_route r"
          + " where u.hash_id = r.route_user_data_hash_id and r.message_object_id = '" + objectId + "'",
          "hash_id", "user_tag", "user_data");
  }

  @Test
  public void exportAppendsTransientRecordsAndWritesAttachmentAndEmbeddedMessage() throws Exception
  {
    IMessageIdentities ids = importFull();
    // The export writes into the directory of the "out" config and returns the main file's path.
    File file = new File(m_service.exportMessageFile(ids, includeAll(exportConfig("out"))));

    byte[] exported = Files.readAllBytes(file.toPath());
    // The file is named after the stored message id.
    assertEquals(messageId("outer").substring(8) + ".emcmf", file.getName());
    // Everything after the leading length, up to the end of the stored image, must be unchanged.
    assertArrayEquals(Arrays.copyOfRange(m_image, 4, m_image.length), Arrays.copyOfRange(exported, 4, m_image.length));
    // The leading length is rewritten to cover the appended records. Example: a stored image of N
    // bytes with A bytes appended gives N + A bytes and a length of N + A - 4.
    assertEquals(exported.length - 4, ByteBuffer.wrap(exported).order(ByteOrder.LITTLE_ENDIAN).getInt());

    // The appended records start right where the stored image ended.
    Map<String, String> records = appendedRecords(exported, m_image.length);
    assertEquals("k1=v1", records.get("MMD"));
    assertEquals("a1;t1=x,t2=y", records.get("RMD"));
    // escapeCommas: the comma in "Roe, Bob" goes out as "\,"; bit 15 marks an exported entry
    TreeSet<String> routes = new TreeSet<String>(Arrays.asList(records.get("ART").split("(?<!\\\\),")));
    // Each leading character is the imported one plus 0x8000; for example 2 becomes 0x8002.
    assertEquals(new TreeSet<String>(Arrays.asList((char) 0x8002 + ";1;a1;SMTP:\"Ann Lee\"<ann@example.com>",
          (char) 0x8003 + ";2;a2;SMTP:\"Roe\\, Bob\"<bob@example.com>",
          (char) 0x8002 + ";3;a3;EX:\"Cy\"<o=Org/ou=Unit/cn=cy>")), routes);

    // The attachment and the embedded message are written next to the main file.
    File outDir = file.getParentFile();
    assertEquals("attached text", Files.readString(new File(outDir, "notes.txt").toPath()));
    byte[] inner = Emcmf.message(INNER_ID, "Inner").toBytes();
    byte[] innerExported = Files.readAllBytes(new File(outDir, INNER_ID.substring(8) + ".emcmf").toPath());
    // Only the inner image's bytes after its leading length are compared, so anything past them
    // and the length itself are not checked.
    assertArrayEquals(Arrays.copyOfRange(inner, 4, inner.length), Arrays.copyOfRange(innerExported, 4, inner.length));
  }

  @Test
  public void urlStreamAndBytesFormsGiveTheStoredImage() throws Exception
  {
    IMessageIdentities ids = importFull();
    // Without include options, all three forms give the stored image unchanged, leading length
    // included.
    assertArrayEquals(m_image, Files.readAllBytes(new File(m_service.exportMessageURL(ids, exportConfig("u")).toURI()).toPath()));
    try (InputStream in = m_service.exportMessageStream(ids, exportConfig("s")))
    {
      assertArrayEquals(m_image, in.readAllBytes());
    }
    assertArrayEquals(m_image, m_service.exportMessageBytes(ids, exportConfig("b")));
  }

  @Test
  public void exportReimportsToTheSameRoutesAndUserData() throws Exception
  {
    IMessageIdentities ids = importFull();
    // user data added after the import reaches the other repository only through the MMD record
    IUserData added = m_factory.createUserData();
    added.setUserTag("k2");
    added.setUserData("v2");
    DfList list = new DfList();
    list.append(added);
    m_service.addMessageUserData(ids, list);
    // includeAll makes the exported file carry the MMD record, where the k2 entry added above ends
    // up.
    String exported = m_service.exportMessageFile(ids, includeAll(exportConfig("out")));

    String otherName = m_docbase + "other";
    // A second service works on its own repository through a fresh session manager.
    MessageService other = new MessageService(new DfClient().newSessionManager(), otherName);
    other.importMessageFile(exported, importConfig("/Mail/Copy", true));

    String expected = messageRows(session(), messageId("outer"));
    // Checks that the first repository holds route a2 with type 2, flags 3 and no hash, the
    // unescaped comma in the address, and the added k2 entry.
    assertTrue(expected, expected.contains("a2|2|3||SMTP:\"Roe, Bob\"<bob@example.com>|") && expected.contains("k2|v2|"));
    // The rows must match, so on reimport the exported flags 0x8003 come back as 3 and the escaped
    // comma as a plain one.
    assertEquals(expected, messageRows(new DfClient().newSessionManager().getSession(otherName), messageId("outer")));
  }

  @Test
  public void migratedMessageExportsAsSubjectMsg() throws Exception
  {
    // Adding this aspect makes the import store a migrated message.
    IMessageImportConfig config = importConfig("/Mail/Migrated", true);
    DfList aspects = new DfList();
    aspects.appendString("dmc_migrated_msg_archive");
    config.setAspectNames(aspects);
    Emcmf message = Emcmf.message(messageId("mig"), "Re: Plan");
    IMessageIdentities ids = m_service.importMessageFile(messageFile(message).getPath(), config);

    IMessageExportConfig export = exportConfig("out");
    export.getProperties().put("enableMsgContentProcessing", Boolean.TRUE);
    File file = new File(m_service.exportMessageFile(ids, export));
    // With content processing on, the file is named after the subject "Re: Plan" without its
    // colon, with the .msg suffix.
    assertEquals("Re Plan.msg", file.getName());
    // The content is the imported image byte for byte, leading length included.
    assertArrayEquals(message.toBytes(), Files.readAllBytes(file.toPath()));
  }

  @Test
  public void collaborationMessageExportsItsAttachmentDocuments() throws Exception
  {
    // r1.bin is the file named by the EXT record's last field, while report.txt is its second
    // field.
    attachmentFile("r1.bin", "report text");
    Emcmf message = Emcmf.message(messageId("collab"), "Collab")
          .record("EXT", "1", "report.txt", "text/plain", "r1.bin");
    // The second argument false gives a collaboration import, unlike the archive imports above.
    IMessageIdentities ids = m_service.importMessageFile(messageFile(message).getPath(), importConfig("/Mail/Team", false));

    File file = new File(m_service.exportMessageFile(ids, exportConfig("out")));
    // the relation's description, the attachment's file name on import, names the exported file
    assertEquals("report text", Files.readString(new File(file.getParentFile(), "r1.bin").toPath()));
  }

  @Test
  public void exportConfigWithoutOutputDirectoryIsInvalid() throws Exception
  {
    // The identities carry no object id; the failure expected here concerns only the config.
    IMessageIdentities ids = m_factory.createMessageIdentities(null, messageId("none"));
    IMessageExportConfig empty = exportConfig("out");
    empty.setOutputDirectory("");
    // Both an empty output directory and a null config must be rejected with the same code.
    for (IMessageExportConfig config : new IMessageExportConfig[] {empty, null})
    {
      try
      {
        m_service.exportMessageFile(ids, config);
        // fail throws an AssertionError, which the catch below does not take, so a successful
        // export ends the test as a failure.
        fail("exported with " + config);
      }
      catch (MessageArchiveException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("EX_INVALID_EXPORT_CONFIG"));
      }
    }
  }
}
