/*
 * Parses a path-style address "name"<CN=.../OU=.../O=...>. The friendly name comes from the quoted
 * part. Each slash-separated key=value unit inside the brackets is sorted by its key, compared
 * ignoring case, into mail user, subdomain or primary domain.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

import java.util.StringTokenizer;

public class NOTESAddressFormat implements IAddressFormat {

	static final int type = 2;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	public void parseEmailAddress()
	{
		String values = Util.unescapeString(m_msgAddrData.getAddress());
		int position_quote = values.lastIndexOf('"');
		int position_lt = values.lastIndexOf('<');
		// A quote after the last < lies inside the path, so the quote closing the name is searched
		// for backward from that <.
		if(position_quote > position_lt)
			position_quote = values.lastIndexOf('"',position_lt) ;
		m_msgAddrData.setFriendlyName(values.substring(1, position_quote));
		// Drops the closing quote, the character after it and the final character, leaving the
		// path between the brackets.
		String RemainingString = values.substring(position_quote+2,values.length()-1); 
		StringTokenizer stok = new StringTokenizer(RemainingString,"/");
		StringBuffer sb = new StringBuffer();
		while(stok.hasMoreElements())
		{
			String unit= stok.nextToken();
			int separator_position=unit.indexOf('=');
			if(separator_position!= -1)
			{
				String lhs = unit.substring(0, separator_position);
				String rhs = unit.substring(separator_position+1, unit.length());
				if(lhs.equalsIgnoreCase("cn"))
				{
					if(m_msgAddrData.getMailUser() != null)
						m_msgAddrData.setMailUser(null);
					m_msgAddrData.setMailUser(rhs);
				}	
				else if(lhs.equalsIgnoreCase("o"))
				{
					m_msgAddrData.setPrimaryDomain(rhs);
				}	
				else if(lhs.equalsIgnoreCase("ou"))
				{
					// OU values are joined with / in order: CN=Jo/OU=Sales/OU=East/O=Acme gives
					// user Jo, subdomain Sales/East and domain Acme. A repeated CN or O keeps the
					// last value.
					if(sb.length() == 0)
					{
						sb.append(rhs);
					}
					else
					{
						sb.append("/").append(rhs);
					}
				}	
			}
			else
			{
				// A unit without = becomes the mail user and ends the scan, so later units are
				// ignored.
				if(m_msgAddrData.getMailUser() != null)
					m_msgAddrData.setMailUser(null);
				m_msgAddrData.setMailUser(unit);
				break;
			}
		}
		// The subdomain is always written, as an empty string when no OU was seen.
		m_msgAddrData.setSubDomain(sb.toString());
		m_msgAddrData.setAddrType(type);
	}

}
