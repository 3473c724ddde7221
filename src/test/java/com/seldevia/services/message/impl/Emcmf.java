/*
 * Builds emcmf message images in memory for the tests. Each record call encodes its name and
 * values as typed, length-prefixed fields and appends them to m_records behind the body's byte
 * length. toBytes then puts the total record length in front. All integers are four-byte
 * little-endian.
 */
package com.seldevia.services.message.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes emcmf images for the tests: a leading length, then records of typed fields (2 = UTF-16
 * string, 1 = raw bytes), the first field being the record name.
 */
class Emcmf
{
  /**
   * Keeps the encoded records in call order, so an image can be taken and the builder extended
   * afterwards.
   */
  private final ByteArrayOutputStream m_records = new ByteArrayOutputStream();

  Emcmf record(String name, Object... values)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    field(body, name);
    for (Object value : values)
    {
      field(body, value);
    }
    // Example: record("SUB", "Hi") has a name field of 1 + 4 + 6 = 11 bytes and a value field of 1
    // + 4 + 4 = 9, so 20 is written here, then those 20 bytes.
    m_records.writeBytes(intBytes(body.size()));
    m_records.writeBytes(body.toByteArray());
    return this;
  }

  /** A message with the given 50-character id, a subject, dates and three routes. */
  static Emcmf message(String messageId, String subject)
  {
    return new Emcmf().record("MID", messageId).record("SUB", subject)
          .record("SDT", "2024-01-02 09:30:00").record("RDT", "2024-01-02 23:31:00")
          .record("IMP", "1").record("SEN", "0").record("CLS", "IPM.Note").record("DOC", "mail")
          .record("TRK", "trk-1").record("CNV", "conv-1").record("ENC", "false")
          .record("ART", (char) 2 + ";1;a1;SMTP:\"Ann Lee\"<ann@example.com>,"
                + (char) 3 + ";2;a2;SMTP:\"Roe\\, Bob\"<bob@example.com>,"
                + (char) 2 + ";3;a3;EX:\"Cy\"<o=Org/ou=Unit/cn=cy>");
  }

  byte[] toBytes()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The leading length counts the record bytes only, not its own four.
    out.writeBytes(intBytes(m_records.size()));
    out.writeBytes(m_records.toByteArray());
    return out.toByteArray();
  }

  File write(File file) throws IOException
  {
    Files.write(file.toPath(), toBytes());
    return file;
  }

  private static void field(ByteArrayOutputStream out, Object value)
  {
    byte[] data;
    if (value instanceof byte[])
    {
      out.write(1);
      data = (byte[]) value;
    }
    else
    {
      out.write(2);
      // Each UTF-16 unit takes two bytes, so the buffer fills exactly and the field length is
      // twice the string length.
      ByteBuffer buf = ByteBuffer.allocate(String.valueOf(value).length() * 2).order(ByteOrder.LITTLE_ENDIAN);
      for (char c : String.valueOf(value).toCharArray())
      {
        buf.putChar(c);
      }
      data = buf.array();
    }
    out.writeBytes(intBytes(data.length));
    out.writeBytes(data);
  }

  static byte[] intBytes(int value)
  {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }
}
