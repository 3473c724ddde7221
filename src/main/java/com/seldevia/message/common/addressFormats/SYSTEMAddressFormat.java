/*
 * Parses a quoted name followed by a delimited user. The first non-empty piece between quotes is
 * the friendly name, with enclosing apostrophes dropped. The second piece, with its first and last
 * characters cut, is the mail user.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class SYSTEMAddressFormat implements IAddressFormat {

	static final int type = 8;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}
	public void parseEmailAddress()
	{
		String unescapedAddr = Util.unescapeString(m_msgAddrData.getAddress());
		String[] s = unescapedAddr.split("\"");
		boolean friendlyNameSet = false;
		boolean mailuserSet = false;
		for( int i=0; i<s.length; i++)
		{
			// Pieces that are only an apostrophe are skipped as well as empty ones and lone
			// quotes.
			if(s[i].length() != 0 && !s[i].equals("'") && !s[i].equals("\""))
			{
					if( !friendlyNameSet )
					{
						if(s[i].length() < 2 || !s[i].startsWith("'") || !s[i].endsWith("'"))
							m_msgAddrData.setFriendlyName(s[i]);
						else 
							m_msgAddrData.setFriendlyName(s[i].substring(1, s[i].length() - 1 ));
						friendlyNameSet = true;
					}
					else if( !mailuserSet )
					{
						// For "Admin"<ops> the second piece <ops> gives user ops; any further
						// pieces are ignored.
						m_msgAddrData.setMailUser(s[i].substring(1, s[i].length() - 1 ));
						mailuserSet = true;
					}
			}
		}
		m_msgAddrData.setAddrType(type);
	}
}
