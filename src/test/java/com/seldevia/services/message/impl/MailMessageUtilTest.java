/*
 * Checks MailMessageUtil format lookup against the repository session. getFormatName takes a
 * format name or a MIME type and falls back to "binary". getFormatType maps a file suffix to a
 * format.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.IDfSession;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MailMessageUtilTest extends MessageServiceTestBase
{
  @Test
  public void formatNameResolvesByNameThenByMimeType() throws Exception
  {
    IDfSession session = session();
    assertEquals("pdf", MailMessageUtil.getFormatName(null, "pdf", session));
    assertEquals("binary", MailMessageUtil.getFormatName(null, "no_such_format", session));
    assertEquals("pdf", MailMessageUtil.getFormatName("application/pdf", null, session));
    // An unknown MIME type comes back unchanged, while an unknown format name becomes "binary".
    assertEquals("application/x-unknown", MailMessageUtil.getFormatName("application/x-unknown", null, session));
    assertEquals("binary", MailMessageUtil.getFormatName(null, null, session));
  }

  @Test
  public void formatTypeFollowsTheSuffix()
  {
    assertEquals("pdf", MailMessageUtil.getFormatType("a.pdf"));
    assertEquals("crtext", MailMessageUtil.getFormatType("a.txt"));
    assertEquals("msw8", MailMessageUtil.getFormatType("a.doc"));
    // The suffix match is case-sensitive, so "PDF" is not recognized.
    assertEquals("binary", MailMessageUtil.getFormatType("a.PDF"));
    assertEquals("binary", MailMessageUtil.getFormatType(null));
  }
}
