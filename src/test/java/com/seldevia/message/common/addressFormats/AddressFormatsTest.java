package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.AddressData;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AddressFormatsTest
{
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
    for (String[] sample : samples)
    {
      AddressData data = parse(sample[0], sample[1]);
      String[] parts = {data.getFriendlyName(), data.getMailUser(), data.getPrimaryDomain(), data.getSubDomain(),
        String.valueOf(data.getAddrType())};
      for (int i = 0; i < parts.length; i++)
      {
        assertEquals(sample[0] + " part " + i, sample[i + 2], parts[i]);
      }
    }
  }

  @Test
  public void x400AddressesParsedInARowKeepTheirOwnParts() throws Exception
  {
    parse("X400", "\"Xa Lee\"<g=Xa/s=Lee/p=Alpha/a=ADMD/c=US>");
    AddressData second = parse("X400", "\"Yo Yu\"<g=Yo/s=Yu/p=Beta/a=ADMD/c=US>");
    assertEquals("Yo Yu", second.getFriendlyName());
    assertEquals("Beta/", second.getPrimaryDomain());
  }
}
