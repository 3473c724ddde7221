/*
 * Tests message management on a message imported into /Cab/In. It covers deletion, existence
 * checks, route, address and user data changes, and copying, moving and linking between folders.
 * It also covers factory defaults, the version and rejection of missing or empty message ids. Each
 * test imports the same "abc" message once through importMessage and then checks the repository
 * tables with DQL through column. Several tests count rows across whole tables, so they rely on
 * each test starting from a repository holding only this import.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.message.common.Util;
import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageArchiveData;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessageRouteUserData;
import com.seldevia.services.message.IRouteData;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.MessageArchiveException;
import org.junit.Test;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

public class ManageMessageTest extends MessageServiceTestBase
{
  /**
   * Built like the other ids but never imported here, so it stands for a missing message.
   */
  private static final String UNKNOWN_ID = messageId("ffff").substring(8);

  /**
   * Copy, move and link tests pass true for materialize; the other tests pass false.
   */
  private IMessageIdentities importMessage(boolean materialize) throws Exception
  {
    IMessageImportConfig config = importConfig("/Cab/In", true);
    config.setMaterialize(materialize);
    return m_service.importMessageFile(messageFile(Emcmf.message(messageId("abc"), "Hello")).getPath(), config);
  }

  /** The values of the column in the rows of the DQL select, in row order. */
  private List<String> column(String dql, String attr) throws Exception
  {
    // Values are kept in row order without sorting; queries that need a fixed order use "order
    // by".
    List<String> values = new ArrayList<String>();
    IDfCollection rows = new DfQuery(dql).execute(session(), IDfQuery.DF_READ_QUERY);
    while (rows.next())
    {
      values.add(rows.getString(attr));
    }
    rows.close();
    return values;
  }

  private List<String> messagesIn(String folder) throws Exception
  {
    // Lists the objects linked to the folder, so a message linked to several folders shows up in
    // each.
    return column("select r_object_id from dm_message_archive where folder('" + folder + "')", "r_object_id");
  }

  private static IDfList list(Object... items)
  {
    IDfList list = new DfList();
    for (Object item : items)
    {
      list.append(item);
    }
    return list;
  }

  private IUserData userData(String tag, String data)
  {
    IUserData userData = m_factory.createUserData();
    userData.setUserTag(tag);
    userData.setUserData(data);
    return userData;
  }

  private IMessageAddressData address(String id, String address)
  {
    IMessageAddressData data = m_factory.createMessageAddressData();
    data.setAddressId(id);
    data.setAddress(address);
    return data;
  }

  /** A bcc route. */
  private IRouteData route(String addressId, String address, int bits)
  {
    // Route type 4 is fixed; only the address and bit flags vary.
    IRouteData route = m_factory.createRouteData();
    route.setMessageAddressId(addressId);
    route.setMessageAddress(address);
    route.setRouteType(4);
    route.setRouteBitMask(bits);
    return route;
  }

  private void assertAddress(String id, String... parts) throws Exception
  {
    String dql = "select * from dm_message_address where addr_id = '" + id + "'";
    // Compares the six columns in this order, each against the next part. Each column must have
    // exactly one row, so a duplicate address also fails.
    for (String attr : new String[] {"email_addr", "friendly_name", "mail_user", "primary_domain", "sub_domain", "addr_type"})
    {
      assertEquals(attr, Arrays.asList(parts[0]), column(dql, attr));
      // Drops the part just checked, so parts[0] is always the value for the next column.
      parts = Arrays.copyOfRange(parts, 1, parts.length);
    }
  }

  @Test
  public void deleteMessageDestroysTheObject() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    m_service.deleteMessage(ids);
    // The object is gone, and an existence check by message id alone no longer finds it.
    assertNull(session().getObject(ids.getObjectId()));
    assertFalse(m_service.isMessageExists(new MessageIdentities(ids.getMessageId())));
  }

  @Test
  public void messageExistsOnlyForAStoredMessageId() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    assertTrue(m_service.isMessageExists(m_factory.createMessageIdentities(null, ids.getMessageId())));
    // isMessagePresent is checked here with the full identities from the import.
    assertTrue(m_service.isMessagePresent(ids));
    // Only the message id counts: the object id of a stored message does not make an unknown id exist.
    assertFalse(m_service.isMessageExists(m_factory.createMessageIdentities(ids.getObjectId(), UNKNOWN_ID)));
    assertFalse(m_service.isMessagePresent(m_factory.createMessageIdentities(null, UNKNOWN_ID)));
  }

  @Test
  public void routeDataIsAddedWithItsAddressAndRemoved() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    String dee = "SMTP:\"Dee Doe\"<dee@mail.example.org>";
    IRouteData annBcc = route("a1", "SMTP:\"Ann Lee\"<ann@example.com>", 0);
    // a9 is a new address with bits 3. a1 already has a type 1 route from the import, so it gets a
    // second row of type 4.
    m_service.addMessageRouteData(ids, list(route("a9", dee, 3), annBcc));

    String routes = "select * from dm_message_route where message_object_id = '" + ids.getObjectId().getId()
          + "' and addr_id = ";
    assertEquals(Arrays.asList("4"), column(routes + "'a9'", "route_type"));
    assertEquals(Arrays.asList("3"), column(routes + "'a9'", "route_bit_flags"));
    // Both of a1's routes exist side by side, ordered by type.
    assertEquals(Arrays.asList("1", "4"), column(routes + "'a1' order by route_type", "route_type"));
    // The address is parsed on save: "mail" is the sub-domain and example.org the primary domain.
    assertAddress("a9", dee, "Dee Doe", "dee", "example.org", "mail", "1");
    // a1 (saved by the import) is not saved again; nor is a9, stored but not cached, by addMessageAddress
    m_service.addMessageAddress(list(address("a9", dee)));
    // Exactly two rows, so neither address was stored twice.
    assertEquals(2, column("select addr_id from dm_message_address where addr_id in ('a1', 'a9')", "addr_id").size());

    // Only the bcc route of a1 is removed; its type 1 route and a9's route stay.
    m_service.removeMessageRouteData(ids, list(annBcc));
    assertEquals(Arrays.asList("1"), column(routes + "'a1'", "route_type"));
    assertEquals(Arrays.asList("4"), column(routes + "'a9'", "route_type"));
  }

  @Test
  public void routeUserDataIsSavedAndHashedOnTheRoute() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    IMessageRouteUserData data = m_factory.createRouteUserData();
    data.addUserData("folder", "inbox");
    data.addUserData("flag", "red");
    // The same data object goes to two routes.
    m_service.addRouteUserData(ids, "a2", 2, data);
    m_service.addRouteUserData(ids, "a3", 3, data);

    // Read after saving, the hash identifies the saved pairs.
    String hash = data.getHashId();
    String pairs = "select * from dm_message_route_user_data where hash_id = '" + hash + "' order by user_tag";
    // One row per pair, so the second add did not store the pairs again; "flag" sorts before
    // "folder".
    assertEquals(Arrays.asList("flag", "folder"), column(pairs, "user_tag"));
    assertEquals(Arrays.asList("red", "inbox"), column(pairs, "user_data"));
    String routes = "select route_user_data_hash_id from dm_message_route where message_object_id = '"
          + ids.getObjectId().getId() + "' and addr_id = ";
    assertEquals(Arrays.asList(hash), column(routes + "'a2'", "route_user_data_hash_id"));
    assertEquals(Arrays.asList(hash), column(routes + "'a3'", "route_user_data_hash_id"));
    // A route without route user data returns an empty hash.
    assertEquals(Arrays.asList(""), column(routes + "'a1'", "route_user_data_hash_id"));
  }

  @Test
  public void userDataIsAddedUpdatedAndRemoved() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    String rows = "select * from dm_message_user_data where message_object_id = '" + ids.getObjectId().getId()
          + "' order by user_tag";
    m_service.addMessageUserData(ids, list(userData("t1", "one"), userData("t2", "two")));
    assertEquals(Arrays.asList("one", "two"), column(rows, "user_data"));
    // Updating t1 changes only its value; t2 is untouched.
    m_service.updateMessageUserData(ids, list(userData("t1", "uno")));
    assertEquals(Arrays.asList("uno", "two"), column(rows, "user_data"));
    // The data is null, so removal matches by tag alone.
    m_service.removeMessageUserData(ids, list(userData("t2", null)));
    assertEquals(Arrays.asList("t1"), column(rows, "user_tag"));
  }

  @Test
  public void copyIsInTheTargetFolderWithItsObjectIdAsMessageId() throws Exception
  {
    IMessageIdentities ids = importMessage(true);
    Util.createFolders(session(), "/Cab/Copies");
    // The target folder is created first; copyMessage returns the identities of the new object.
    IMessageIdentities copy = m_service.copyMessage(ids, "/Cab/Copies");

    IDfId copyId = copy.getObjectId();
    assertNotEquals(ids.getObjectId().getId(), copyId.getId());
    // The copy's message id is its own object id, which also appears in its message data and
    // passes the existence check.
    assertEquals(copyId.getId(), copy.getMessageId());
    assertEquals(Arrays.asList(copyId.getId()), messagesIn("/Cab/Copies"));
    assertEquals(Arrays.asList(ids.getObjectId().getId()), messagesIn("/Cab/In"));
    IMessageArchiveData data = ((IMessageArchive) session().getObject(copyId)).getMessageData();
    assertEquals(copyId.getId(), data.getMessageId());
    assertTrue(m_service.isMessageExists(new MessageIdentities(copy.getMessageId())));
    // The original keeps its message id.
    assertEquals(ids.getMessageId(), column("select message_id from dm_message_archive where r_object_id = '"
          + ids.getObjectId().getId() + "'", "message_id").get(0));
  }

  @Test
  public void movedMessageIsOnlyInTheTargetFolder() throws Exception
  {
    IMessageIdentities ids = importMessage(true);
    Util.createFolders(session(), "/Cab/Other");
    Util.createFolders(session(), "/Cab/Done");
    m_service.linkMessage(ids, "/Cab/Other");
    // The message is linked to two folders before the move, and afterwards it is in neither.
    m_service.moveMessage(ids, "/Cab/Done");
    assertEquals(Arrays.asList(ids.getObjectId().getId()), messagesIn("/Cab/Done"));
    assertEquals(0, messagesIn("/Cab/In").size() + messagesIn("/Cab/Other").size());
  }

  @Test
  public void linkAddsAFolderAndUnlinkTakesOneAway() throws Exception
  {
    IMessageIdentities ids = importMessage(true);
    Util.createFolders(session(), "/Cab/Other");
    m_service.linkMessage(ids, "/Cab/Other");
    assertEquals(1, messagesIn("/Cab/In").size());
    assertEquals(Arrays.asList(ids.getObjectId().getId()), messagesIn("/Cab/Other"));
    // Unlinking one folder leaves the message in the other.
    m_service.unlinkMessage(ids, "/Cab/In");
    assertEquals(0, messagesIn("/Cab/In").size());
    assertEquals(1, messagesIn("/Cab/Other").size());
  }

  @Test
  public void addressIsSavedOnceWithItsParsedParts() throws Exception
  {
    String text = "SMTP:\"Dee Doe\"<dee@mail.example.org>";
    // Two equal entries in one call and a repeat call; assertAddress then requires exactly one
    // row.
    m_service.addMessageAddress(list(address("x1", text), address("x1", text)));
    m_service.addMessageAddress(list(address("x1", text)));
    assertAddress("x1", text, "Dee Doe", "dee", "example.org", "mail", "1");
  }

  @Test
  public void factoryGivesFreshConfigsWithTheirDefaults() throws Exception
  {
    // Both factory routes give configs with archive mode on and materialize off.
    IMessageImportConfig importConfig = m_service.getMessagingFactory().createMessageImportConfig();
    assertTrue(importConfig.isArchiveMode());
    assertFalse(importConfig.isMaterialize());
    importConfig.setFolderPath("/Cab/In");
    // Each create call returns a new config, so the folder path set above does not carry over.
    assertNull(m_factory.createMessageImportConfig().getFolderPath());

    IMessageExportConfig exportConfig = m_factory.createMessageExportConfig();
    // The export output directory defaults to java.io.tmpdir.
    assertEquals(System.getProperty("java.io.tmpdir"), exportConfig.getOutputDirectory());
    exportConfig.setOutputDirectory("/out");
    assertNotEquals("/out", m_factory.createMessageExportConfig().getOutputDirectory());
  }

  @Test
  public void versionIsTheBundlesVersion() throws Exception
  {
    Properties bundle = new Properties();
    try (InputStream in = getClass().getResourceAsStream("/com/seldevia/message/common/MessagingApp.properties"))
    {
      bundle.load(in);
    }
    // The service reports the VERSION property of the bundle on the classpath.
    assertEquals(bundle.getProperty("VERSION"), m_service.getVersion());
  }

  @Test
  public void emptyMessageIdIsRejected() throws Exception
  {
    IMessageIdentities ids = importMessage(false);
    for (String messageId : new String[] {"", null})
    {
      try
      {
        // The object id of a stored message does not stand in for the message id.
        m_service.isMessageExists(m_factory.createMessageIdentities(ids.getObjectId(), messageId));
        fail("no exception for message id " + messageId);
      }
      catch (MessageArchiveException expected)
      {
      }
    }
  }

  @Test
  public void missingMessageGetsNoRouteOrUserData() throws Exception
  {
    // The import gives three routes from the ART record and no route user data or user data; the
    // counts below depend on this.
    importMessage(false);
    IRouteData route = route("z9", "SMTP:\"Zed\"<zed@example.org>", 0);
    IMessageRouteUserData routeUserData = m_factory.createRouteUserData();
    routeUserData.addUserData("folder", "inbox");
    // A message id that was never imported.
    IMessageIdentities missing = new MessageIdentities(UNKNOWN_ID);
    expectNotFound(() -> m_service.addMessageRouteData(missing, list(route)));
    expectNotFound(() -> m_service.addRouteUserData(missing, "a1", 1, routeUserData));
    expectNotFound(() -> m_service.addMessageUserData(missing, list(userData("t", "d"))));
    // Still only the three routes from the import.
    assertEquals(3, column("select addr_id from dm_message_route", "addr_id").size());
    // The route's address was not saved either.
    assertEquals(0, column("select addr_id from dm_message_address where addr_id = 'z9'", "addr_id").size());
    assertEquals(0, column("select hash_id from dm_message_route_user_data", "hash_id").size());
    assertEquals(0, column("select user_tag from dm_message_user_data", "user_tag").size());
  }

  private interface Job
  {
    void run() throws Exception;
  }

  private static void expectNotFound(Job job) throws Exception
  {
    // Passes only when the job fails with "Message not found"; an AssertionError from fail is not
    // caught.
    try
    {
      job.run();
      fail("no exception for a missing message");
    }
    catch (MessageArchiveException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Message not found"));
    }
  }
}
