/*
 * Checks the address formats: each sample text goes through the parser for its type into a fresh
 * AddressData, then the friendly name, mail user, primary domain, sub domain and numeric type code
 * are compared with the expected values. The samples cover every named type, an unknown type name,
 * quoted names with apostrophes or an escaped comma, X400 addresses with and without angle
 * brackets, and two X400 parses in a row.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.AddressData;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AddressFormatsTest
{
  /**
   * init must run before parseEmailAddress; the format writes its results into the AddressData it
   * was given, which is then returned.
   */
  private static AddressData parse(String type, String address) throws Exception
  {
    AddressData data = new AddressData();
    data.setAddress(address);
    IAddressFormat format = AddressParserFactory.createParserInstance(type);
    format.init(data);
    format.parseEmailAddress();
    return data;
  }

  @Test
  public void eachAddressTypeFillsItsParts() throws Exception
  {
    // type, address, friendly name, mail user, primary domain, sub domain, type code
    String[][] samples = {
      {"EX", "\"Cy Ex\"<o=Org/ou=Unit/cn=recipients/cn=cy>", "Cy Ex", "cy", "Org", "Unit", "0"},
      {"SMTP", "\"Ann Lee\"<ann@mail.example.com>", "Ann Lee", "ann", "example.com", "mail", "1"},
      {"NOTES", "\"Nora\"<cn=Nora/ou=Sales/ou=East/o=Acme>", "Nora", "Nora", "Acme", "Sales/East", "2"},
      {"GWISE", "\"Gus\"<dom.po.gus>", "Gus", "gus", "dom", "po", "3"},
      {"FAX", "\"Fay\"<fay@12345>", "Fay", "fay", "12345", null, "4"},
      {"BUSDEV", "\"Bud\"<bud@555>", "Bud", "bud", "555", null, "5"},
      {"MAPIPDL", "\"List\"<x>", "List", null, null, null, "6"},
      {"NONE", "\"Nobody\"<x>", "Nobody", null, null, null, "7"},
      {"SYSTEM", "\"Sys\"<admin>", "Sys", "admin", null, null, "8"},
      {"UNKNOWN", "\"Unk\"<root>", "Unk", "root", null, null, "9"},
      {"MAILTO", "\"Mo\"<mo@mail.example.com>", "Mo", "mo", "example.com", "mail", "10"},
      {"RFAX", "\"Rex\"<rex@777>", "Rex", "rex", "777", null, "11"},
      {"PHN", "\"Phil\"<phil@tel.example.com>", "Phil", "phil", "example.com", "tel", "12"},
      {"MS", "\"Ms\"<ms@example.com>", "Ms", "ms", "example.com", null, "13"},
      {"X400", "\"x\"<c=US;smtp:zoe@x.org>", null, "zoe", "x.org", null, "14"},
      {"FOO", "\"Name\"<value>", "Name", null, "value", null, "13"},
    };
    // In the last row, the unknown type FOO gets type code 13 and puts the bracketed text into the
    // primary domain.
    assertParts(samples);
  }

  @Test
  public void apostrophesSeparatorsAndEscapesKeepEachPartWhole() throws Exception
  {
    // X400 rows with c=US;smtp: expect no friendly name even when one is quoted, while the
    // slash-separated X400 rows keep theirs.
    String[][] samples = {
      {"SMTP", "\"Pat O'Neil\"<pat@example.com>", "Pat O'Neil", "pat", "example.com", null, "1"},
      {"SMTP", "\"'Pat'\"<pat@example.com>", "Pat", "pat", "example.com", null, "1"},
      {"SYSTEM", "\"Pat O'Neil\"<admin>", "Pat O'Neil", "admin", null, null, "8"},
      {"FAX", "\"Pat O'Neil\"<pat@12345>", "Pat O'Neil", "pat", "12345", null, "4"},
      {"MAILTO", "\"Pat O'Neil\"<pat@example.com>", "Pat O'Neil", "pat", "example.com", null, "10"},
      {"X400", "\"Li\\, Jo\"<c=US;smtp:jo@acme.com>", null, "jo", "acme.com", null, "14"},
      {"X400", "c=US;smtp:zoe@x.org", null, "zoe", "x.org", null, "14"},
      {"X400", "\"Ops\"<c=US/o=Acme/ou=Ops>", "Ops", "Ops", "Acme", "Ops", "14"},
      {"X400", "\"Pat\"<c=US/p=Beta/o=Acme>", "Pat", "Pat", "Beta", null, "14"},
      {"X400", "\"Pat\"<c=US/o=Acme>", "Pat", "Pat", "Acme", null, "14"},
    };
    assertParts(samples);
  }

  private static void assertParts(String[][] samples) throws Exception
  {
    for (String[] sample : samples)
    {
      AddressData data = parse(sample[0], sample[1]);
      // The type code is compared as text, so the expected column holds digits; a null part must
      // meet a null expected entry.
      String[] parts = {data.getFriendlyName(), data.getMailUser(), data.getPrimaryDomain(), data.getSubDomain(),
        String.valueOf(data.getAddrType())};
      for (int i = 0; i < parts.length; i++)
      {
        // The message names the address and the part index, 0 for friendly name through 4 for type
        // code, of the first mismatch.
        assertEquals(sample[1] + " part " + i, sample[i + 2], parts[i]);
      }
    }
  }

  @Test
  public void x400AddressesParsedInARowKeepTheirOwnParts() throws Exception
  {
    // The first result is dropped; it runs only so that the second parse can show that no parts
    // carry over between parses.
    parse("X400", "\"Xa Lee\"<g=Xa/s=Lee/p=Alpha/a=ADMD/c=US>");
    AddressData second = parse("X400", "\"Yo Yu\"<g=Yo/s=Yu/p=Beta/a=ADMD/c=US>");
    assertEquals("Yo Yu", second.getFriendlyName());
    // The expected primary domain is Beta/, from the second address's p= value, not Alpha/ from
    // the first address.
    assertEquals("Beta/", second.getPrimaryDomain());
  }
}
