/*
 * Base for the message service tests. Before each test it names a new docbase, opens a session
 * manager and a MessageService on it, and takes the messaging factory from that service. Helpers
 * then build import and export configs and message and attachment files, all rooted in one JUnit
 * temporary folder, which is deleted after each test.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessagingFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test runs on a fresh in-memory repository of the stand-in, through MessageService as a
 * host would load it.
 */
public abstract class MessageServiceTestBase
{
  private static final AtomicInteger s_counter = new AtomicInteger();

  @Rule
  public TemporaryFolder m_temp = new TemporaryFolder();

  protected String m_docbase;
  protected IDfSessionManager m_sessionManager;
  protected MessageService m_service;
  protected IMessagingFactory m_factory;

  @Before
  public void setUpRepository() throws Exception
  {
    // The class name plus a counter shared by every subclass keeps docbase names distinct within
    // one JVM, for example messageidentitiestest1 and then retentionstartdatetest2.
    m_docbase = getClass().getSimpleName().toLowerCase() + s_counter.incrementAndGet();
    m_sessionManager = new DfClient().newSessionManager();
    m_service = new MessageService(m_sessionManager, m_docbase);
    m_factory = m_service.getMessagingFactory();
  }

  /** A 50-character message id: an 8-character timestamp and a 42-character id ending in the suffix. */
  protected static String messageId(String suffix)
  {
    StringBuilder id = new StringBuilder("20240102");
    // Zeros go between the prefix and the suffix until the total reaches 50. A suffix longer than
    // 42 characters gets no padding, so the result is then longer than 50.
    while (id.length() + suffix.length() < 50)
    {
      id.append('0');
    }
    return id.append(suffix).toString();
  }

  protected IMessageImportConfig importConfig(String folderPath, boolean archiveMode) throws Exception
  {
    IMessageImportConfig config = m_factory.createMessageImportConfig();
    config.setFolderPath(folderPath);
    config.setArchiveMode(archiveMode);
    // Attachments are looked up in the temporary folder root, where attachmentFile and messageFile
    // also write.
    config.setAttachmentDirectory(m_temp.getRoot().getAbsolutePath());
    return config;
  }

  protected IMessageExportConfig exportConfig(String dirName) throws Exception
  {
    IMessageExportConfig config = m_factory.createMessageExportConfig();
    // The export directory is a subfolder of the temporary root, and this call does not create it.
    config.setOutputDirectory(new File(m_temp.getRoot(), dirName).getAbsolutePath());
    return config;
  }

  /** Writes a file into the attachment directory of importConfig. */
  protected File attachmentFile(String name, String text) throws Exception
  {
    File file = new File(m_temp.getRoot(), name);
    java.nio.file.Files.writeString(file.toPath(), text);
    return file;
  }

  protected File messageFile(Emcmf message) throws Exception
  {
    return message.write(m_temp.newFile());
  }

  protected IDfSession session() throws Exception
  {
    return m_sessionManager.getSession(m_docbase);
  }
}
