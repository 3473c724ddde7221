/*
 * Parses a fax-style address: the first non-empty piece between quotes becomes the friendly name,
 * and later pieces, with their first and last characters cut, are split on @ into mail user and
 * primary domain.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class FAXAddressFormat implements IAddressFormat {

	static final int type = 4;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	public void parseEmailAddress()
	{
		boolean friendlyNameSet = false;
		boolean mailuserSet = false;
		boolean primaryDomainSet = false;
		String unescapedAddr = Util.unescapeString(m_msgAddrData.getAddress());
		// An address that starts with a quote yields an empty leading piece; empty pieces are
		// skipped below.
		String[] s = unescapedAddr.split("\"");
		for( int i=0; i<s.length; i++)
		{
			if( !s[i].equals("") && !s[i].equals("\"") )
			{
				if( !friendlyNameSet )
				{
					// A name wrapped in apostrophes loses them: 'Jo' gives Jo.
					if(s[i].length() < 2 || !s[i].startsWith("'") || !s[i].endsWith("'"))
						m_msgAddrData.setFriendlyName(s[i]);
					else 
						m_msgAddrData.setFriendlyName(s[i].substring(1, s[i].length() - 1 ));
					friendlyNameSet = true;
				}
				else
				{
					// For "Jo"<12345@faxhost> the piece <12345@faxhost> becomes 12345@faxhost,
					// giving mail user 12345 and domain faxhost; the flags keep the first value
					// found across all pieces.
					String[] t = s[i].substring(1, s[i].length() - 1).split("@"); 
					for( int j=0; j<t.length; j++ )
					{
						if( !t[j].equals("") && !t[j].equals("\""))
						{
							if( !mailuserSet )
							{
								m_msgAddrData.setMailUser(t[j]);
								mailuserSet = true;
							}
							else if( !primaryDomainSet )
							{
								m_msgAddrData.setPrimaryDomain(t[j]);
								primaryDomainSet=true;
							}
						}
					}
				}
			}
		}
		m_msgAddrData.setAddrType(type);
	}
}
