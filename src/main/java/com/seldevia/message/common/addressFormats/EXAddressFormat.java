/*
 * Splits an address made of a quoted name followed by an angle-bracketed slash path into a
 * friendly name and the o=, ou= and cn= parts of that path, then records the type code.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class EXAddressFormat implements IAddressFormat {

	static final int type = 0;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	public void parseEmailAddress()
	{
		// The first character is dropped and the rest is split on a quote followed by <; s[1] is
		// read unconditionally, so the address has to contain that pair.
		String[] s = m_msgAddrData.getAddress().substring(1).split("\"<");
		s[0] = Util.unescapeString(s[0]);
		s[1] = Util.unescapeString(s[1]);
		boolean friendlyNameSet = false;
		boolean mailuserSet = false;
		boolean primaryDomainSet = false;
		boolean subDomainSet = false;
		boolean entriesProcessed = false;
		for( int i =0; i<s.length; i++ )
		{
			if( !s[i].equals("\"") && !s[i].equals(""))
			{
				if( !friendlyNameSet )
				{
					m_msgAddrData.setFriendlyName(s[i]);
					friendlyNameSet = true;
				}
				else if( !entriesProcessed )
				{
					// The closing character is cut before splitting on /:
					// /o=Org/ou=Site/cn=recipients/cn=jo> gives primary domain Org, subdomain Site
					// and mail user jo, because cn=recipients, compared in exact lower case, is
					// passed over; each key keeps only its first match.
					String[] t = s[i].substring(0, s[i].length() - 1).split("/"); 
					for( int j = 0; j<t.length; j++ )
					{
						 if( !t[j].equals("\"") && !t[j].equals("") )
						 {
							 if( !primaryDomainSet && t[j].indexOf("o=") != -1)
							 {
								 m_msgAddrData.setPrimaryDomain(t[j].substring(2));
								 primaryDomainSet = true;
							 }
							 else if( !subDomainSet && t[j].indexOf("ou=") != -1)
							 {
								 m_msgAddrData.setSubDomain(t[j].substring(3));
								 subDomainSet = true;
							 }
							 else if( !mailuserSet && t[j].indexOf("cn=") != -1)
							 {
								 String user = t[j].substring(3);
								 if(!user.equals("recipients"))
								 {
									m_msgAddrData.setMailUser(user);
									 mailuserSet = true;
								 }
							 }
						 }
					}
					entriesProcessed = true;
				}
				else if( !mailuserSet )
				{
					// Pieces after the path fill the mail user only when no cn= part supplied one.
					m_msgAddrData.setMailUser(s[i]);
					mailuserSet = true;
				}
			}
		}
	    m_msgAddrData.setAddrType(type);
	}
}
