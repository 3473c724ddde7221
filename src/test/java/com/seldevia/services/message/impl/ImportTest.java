/*
 * Tests message import through m_service against emcmf images built with Emcmf, checking the
 * repository tables by DQL. The first test covers a full archive import: the archive row, content,
 * routes, addresses, user data, attachments and an embedded child message. Other tests cover the
 * URL, stream and bytes input forms and how collaboration imports store external attachments. They
 * also cover rejection of duplicates, invalid configs and plain attachments in collaboration
 * messages. Each attachment file must be created with attachmentFile before the import that names
 * it.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.MessageArchiveException;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImportTest extends MessageServiceTestBase
{
  /** The rows of the select, each as its columns joined by "|", sorted. */
  private List<String> rows(String dql, String... columns) throws Exception
  {
    // Unlike the ExportTest helper, this one keeps duplicate rows and sorts a list.
    List<String> rows = new ArrayList<String>();
    IDfCollection coll = new DfQuery(dql).execute(session(), IDfQuery.DF_READ_QUERY);
    while (coll.next())
    {
      StringBuilder row = new StringBuilder();
      for (String column : columns)
      {
        // Columns are joined with "|" between them, so an empty last column leaves a trailing "|",
        // as in the archive row checked below.
        row.append(row.length() == 0 ? "" : "|").append(coll.getString(column));
      }
      rows.add(row.toString());
    }
    coll.close();
    // Sorting makes the comparisons independent of the order in which rows are returned.
    Collections.sort(rows);
    return rows;
  }

  /**
   * The message id as stored: the generated id without its first eight characters, as the import
   * assertions show.
   */
  private static String id42(String suffix)
  {
    return messageId(suffix).substring(8);
  }

  private static Emcmf withExt(String suffix)
  {
    // The EXT record names report.txt, so callers must create that file with attachmentFile first.
    return Emcmf.message(messageId(suffix), "Hello").record("EXT", "2", "report.txt", "text/plain", "report.txt", "cid-1");
  }

  /**
   * fail throws an AssertionError, which is not a MessageArchiveException, so a successful import
   * fails the test.
   */
  private void expectFailure(String expected, String path, IMessageImportConfig config) throws Exception
  {
    try
    {
      m_service.importMessageFile(path, config);
      fail("no exception, expected " + expected);
    }
    catch (MessageArchiveException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains(expected));
    }
  }

  @Test
  public void archiveImportStoresMessageTablesAttachmentsAndEmbeddedMessage() throws Exception
  {
    // The EXT record's content comes from this file, and the test reads it back as a rendition.
    attachmentFile("report.txt", "quarterly");
    // The inner image gets a second ART record with route a4 after the ART written by
    // Emcmf.message.
    Emcmf inner = Emcmf.message(messageId("B2"), "Inner")
          .record("ART", (char) 2 + ";4;a4;SMTP:\"Dee\"<dee@mail.example.org>");
    File file = messageFile(Emcmf.message(messageId("A1"), "Hello")
          .record("MMD", "k1=v1;k2=v2").record("RMD", "a2;rt=rv")
          .record("ATT", "1", "note", "txt", "small".getBytes())
          .record("EXT", "2", "report.txt", "text/plain", "report.txt", "cid-1")
          .record("EMB", "3", inner.toBytes()));

    IMessageIdentities ids = m_service.importMessageFile(file.getPath(), importConfig("/Mail/In", true));
    String id = ids.getObjectId().getId();
    // The returned message id is the generated id without its first eight characters.
    assertEquals(id42("A1"), ids.getMessageId());

    // The timestamp is the date part of the record dates, both of which fall on 2024-01-02. The
    // count 3 covers the ATT, EXT and EMB records, and the parent is empty for a top-level
    // message.
    assertEquals(List.of(id42("A1") + "|20240102|Hello|3|"),
          rows("select message_id, message_id_timestamp, message_subject, attachment_count, parent_message_id"
                + " from dm_message_archive where r_object_id = '" + id + "'",
                "message_id", "message_id_timestamp", "message_subject", "attachment_count", "parent_message_id"));
    IDfSysObject message = (IDfSysObject) session().getObject(ids.getObjectId());
    assertTrue(((IMessageArchive) message).isArchiveMessage());
    File content = new File(m_temp.getRoot(), "content.out");
    message.getFile(content.getPath());
    // The primary content is the imported file byte for byte.
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(content.toPath()));

    // The RMD record "a2;rt=rv" yields one route user data row, whose hash the a2 route must
    // carry.
    String hash = rows("select hash_id from dm_message_route_user_data where user_tag = 'rt' and user_data = 'rv'",
          "hash_id").get(0);
    // Route types come from the second ART field and flags from the leading character: 2, 3 and 2
    // for a1, a2 and a3.
    assertEquals(Arrays.asList("a1|1|2|", "a2|2|3|" + hash, "a3|3|2|"),
          rows("select addr_id, route_type, route_bit_flags, route_user_data_hash_id from dm_message_route"
                + " where message_object_id = '" + id + "'", "addr_id", "route_type", "route_bit_flags",
                "route_user_data_hash_id"));
    assertEquals(Arrays.asList("a1|SMTP:\"Ann Lee\"<ann@example.com>|Ann Lee|ann|example.com",
          "a2|SMTP:\"Roe, Bob\"<bob@example.com>|Roe, Bob|bob|example.com",
          "a3|EX:\"Cy\"<o=Org/ou=Unit/cn=cy>|Cy|cy|Org",
          "a4|SMTP:\"Dee\"<dee@mail.example.org>|Dee|dee|example.org"),
          rows("select addr_id, email_addr, friendly_name, mail_user, primary_domain from dm_message_address",
                "addr_id", "email_addr", "friendly_name", "mail_user", "primary_domain"));
    // The MMD record's "k1=v1;k2=v2" is split at ";" into one row per tag.
    assertEquals(Arrays.asList("k1|v1", "k2|v2"), rows("select user_tag, user_data from dm_message_user_data"
          + " where message_object_id = '" + id + "'", "user_tag", "user_data"));
    // ATT "note" plus "txt" becomes note.txt, and the EXT attachment takes its second field as
    // name. The embedded message is named by its subject with format emcmf.
    assertEquals(Arrays.asList("1|note.txt|crtext", "2|report.txt|crtext", "3|Inner|emcmf"),
          rows("select attachment_position, attachment_name, attachment_format from dm_message_attachment"
                + " where message_object_id = '" + id + "'", "attachment_position", "attachment_name",
                "attachment_format"));

    File rendition = new File(m_temp.getRoot(), "rendition.out");
    // The EXT content is stored as a crtext rendition of the message under the page modifier
    // "attach_2", after its position.
    message.getFileEx2(rendition.getPath(), "crtext", 0, "attach_2", false);
    assertEquals("quarterly", Files.readString(rendition.toPath()));

    // The child's parent_message_id holds the parent's object id, not its message id.
    String child = rows("select r_object_id from dm_message_archive where message_id = '" + id42("B2")
          + "' and parent_message_id = '" + id + "'", "r_object_id").get(0);
    assertEquals(List.of(child), rows("select component_id from dmr_containment where parent_id = '" + id + "'",
          "component_id"));
    // The child gets routes from both of its ART records: a1 to a3 from the first and a4 from the
    // second.
    assertEquals(Arrays.asList("a1|1", "a2|2", "a3|3", "a4|4"), rows("select addr_id, route_type"
          + " from dm_message_route where message_object_id = '" + child + "'", "addr_id", "route_type"));
  }

  @Test
  public void urlStreamAndBytesFormsEachImport() throws Exception
  {
    IMessageImportConfig config = importConfig("/Mail/In", true);
    // Taken before the imports so the temp-file count can be compared afterwards.
    int tempFiles = importTempFileCount();
    List<IMessageIdentities> all = Arrays.asList(
          m_service.importMessageURL(messageFile(Emcmf.message(messageId("U1"), "u")).toURI().toURL(), config),
          m_service.importMessageStream(new ByteArrayInputStream(Emcmf.message(messageId("S1"), "s").toBytes()), config),
          m_service.importMessageBytes(Emcmf.message(messageId("B1"), "b").toBytes(), config));
    String[] suffixes = {"U1", "S1", "B1"};
    for (int i = 0; i < 3; i++)
    {
      IMessageIdentities ids = all.get(i);
      assertEquals(id42(suffixes[i]), ids.getMessageId());
      assertEquals(List.of(id42(suffixes[i])), rows("select message_id from dm_message_archive where r_object_id = '"
            + ids.getObjectId().getId() + "'", "message_id"));
    }
    // the stream and the bytes went through temp files, which are deleted again
    assertEquals(tempFiles, importTempFileCount());
  }

  private static int importTempFileCount()
  {
    // Counts the files in the JVM temp directory whose names start with "import_tmp_".
    return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("import_tmp_")).length;
  }

  @Test
  public void collaborationImportPutsExternalAttachmentInAttachmentsFolder() throws Exception
  {
    attachmentFile("report.txt", "quarterly");
    // The second argument false makes this a collaboration import.
    IMessageIdentities ids = m_service.importMessageFile(messageFile(withExt("C1")).getPath(),
          importConfig("/Mail/Team", false));
    String id = ids.getObjectId().getId();

    // The import creates one attachments folder in the target folder, named after the message's
    // object id plus "_attachments".
    assertEquals(List.of(id + "_attachments"), rows("select object_name from dm_attachments_folder"
          + " where folder('/Mail/Team')", "object_name"));
    String doc = rows("select r_object_id from dm_document where object_name = 'report.txt'"
          + " and folder('/Mail/Team/" + id + "_attachments')", "r_object_id").get(0);
    // The message links the attachment document through a relation whose description is the
    // attachment's file name.
    assertEquals(List.of(doc + "|report.txt"), rows("select child_id, description from dm_relation"
          + " where parent_id = '" + id + "'", "child_id", "description"));
    File out = new File(m_temp.getRoot(), "doc.out");
    ((IDfSysObject) session().getObject(new DfId(doc))).getFile(out.getPath());
    assertEquals("quarterly", Files.readString(out.toPath()));
  }

  @Test
  public void sameMessageTwiceIsRejected() throws Exception
  {
    String path = messageFile(Emcmf.message(messageId("D1"), "Dup")).getPath();
    IMessageIdentities first = m_service.importMessageFile(path, importConfig("/Mail/In", true));
    // The second import goes to a different folder but is still rejected, and the error names the
    // object id of the first.
    expectFailure("Message already exists - objectId: " + first.getObjectId().getId(), path,
          importConfig("/Mail/Other", true));
    // The failed import must leave no second archive row.
    assertEquals(1, rows("select r_object_id from dm_message_archive where message_id = '" + id42("D1") + "'",
          "r_object_id").size());
  }

  @Test
  public void invalidImportConfigIsRejected() throws Exception
  {
    String path = messageFile(Emcmf.message(messageId("E1"), "x")).getPath();
    // A null config and an empty folder path fail with the same code.
    expectFailure("[EX_INVALID_IMPORT_CONFIG]", path, null);
    expectFailure("[EX_INVALID_IMPORT_CONFIG]error: The import config specified is invalid: folder path", path,
          importConfig("", true));
  }

  @Test
  public void collaborationImportIntoFolderHoldingTheMessageIsRejected() throws Exception
  {
    attachmentFile("report.txt", "quarterly");
    String path = messageFile(withExt("F1")).getPath();
    IMessageIdentities first = m_service.importMessageFile(path, importConfig("/Mail/Team", false));
    // Unlike sameMessageTwiceIsRejected, this repeats a collaboration import into the same folder,
    // which fails with its own code.
    expectFailure("[EX_FOLDER_MESSAGE_EXISTS]info: Message already exists in folder - objectId: "
          + first.getObjectId().getId(), path, importConfig("/Mail/Team", false));
  }

  @Test
  public void collaborationMessageWithSmallAttachmentIsRejected() throws Exception
  {
    // An ATT record holds its content inline, which a collaboration import refuses.
    String path = messageFile(Emcmf.message(messageId("G1"), "x").record("ATT", "1", "note", "txt",
          "small".getBytes())).getPath();
    expectFailure("Collaboration message cannot have internal plain attachment", path,
          importConfig("/Mail/Team", false));
  }
}
