/*
 * Parses a mailto-style address: the first non-empty piece between quotes is the friendly name,
 * with enclosing apostrophes dropped, and later pieces are split on @ into mail user and domain.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class MAILTOAddressFormat implements IAddressFormat {

	static final int type = 10;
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
		boolean primaryDomainSet = false;
		for( int i=0; i<s.length; i++)
		{
			if( !s[i].equals("") && !s[i].equals("\""))
			{
				if( !friendlyNameSet )
				{
					if(s[i].length() < 2 || !s[i].startsWith("'") || !s[i].endsWith("'"))
						m_msgAddrData.setFriendlyName(s[i]);
					else 
						m_msgAddrData.setFriendlyName(s[i].substring(1, s[i].length() - 1 ));
					friendlyNameSet = true;
				}
				else
				{
					String[] t;
					int length = s[i].length();
					// Angle brackets are removed only when < is the first character and > the
					// last; otherwise the piece is split as is, brackets included.
					if((s[i].indexOf("<") == 0) && (s[i].indexOf(">") == (length - 1)))
					{
		    			t = s[i].substring(1, s[i].length() - 1).split("@");
					}
					else
						t = s[i].split("@");
					// Empty parts are not skipped here, so an empty part before @ still becomes
					// the mail user.
					for( int j=0; j<t.length; j++ )
					{
						if( !mailuserSet )
						{
							m_msgAddrData.setMailUser(t[j]);
							mailuserSet = true;
						}
						else if( !primaryDomainSet )
						{
							// With two or more dots, the text before the first dot is the
							// subdomain: mail.example.com gives subdomain mail and domain
							// example.com, while example.com stays whole.
							int firstPeriodposition= t[j].indexOf('.');
							// A dotless domain leaves primaryDomainSet false, so a later part can
							// replace it.
							if(firstPeriodposition == -1)
								m_msgAddrData.setPrimaryDomain(t[j]);
							else
							{
								int secondPeriodposition= t[j].lastIndexOf('.');
								if(firstPeriodposition == secondPeriodposition)	
									m_msgAddrData.setPrimaryDomain(t[j]);
								else
								{
									m_msgAddrData.setSubDomain(t[j].substring(0,firstPeriodposition));
									m_msgAddrData.setPrimaryDomain(t[j].substring(firstPeriodposition+1,t[j].length()));
								}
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
