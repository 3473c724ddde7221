/*
 * Parses an address of the form "name"<A.B.C>: the friendly name lies between the first character
 * and the last quote, and the bracketed text is split at its first and last dots into primary
 * domain, subdomain and mail user.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class GWISEAddressFormat implements IAddressFormat {

	static final int type = 3;
	IMessageAddressTable m_msgAddrData;
	  
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}
	public void parseEmailAddress()
	{
		String values = Util.unescapeString(m_msgAddrData.getAddress());
		int position_quote = values.lastIndexOf('"');
		m_msgAddrData.setFriendlyName(values.substring(1, position_quote));
		// Skips the quote and the character after it, and drops the final character:
		// "Jo"<DOM.PO.jo> leaves DOM.PO.jo, giving domain DOM, subdomain PO and user jo.
		String RemainingString = values.substring(position_quote+2,values.length()-1);
		m_msgAddrData.setAddrType(type);
		int first_dot_position= RemainingString.indexOf('.');
		// With no dot, only the friendly name and type are set. With one dot, as in DOM.jo, there
		// is no subdomain. With more dots, all middle text, dots included, becomes the subdomain.
		if(first_dot_position != -1)
		{
			m_msgAddrData.setPrimaryDomain(RemainingString.substring(0,first_dot_position));
			int last_dot_position= RemainingString.lastIndexOf('.');
			if(last_dot_position == first_dot_position)
				m_msgAddrData.setMailUser(RemainingString.substring(first_dot_position+1,RemainingString.length()));
			else if(last_dot_position > first_dot_position)
			{
				m_msgAddrData.setSubDomain(RemainingString.substring(first_dot_position+1,last_dot_position));
				m_msgAddrData.setMailUser(RemainingString.substring(last_dot_position+1,RemainingString.length()));
			}
		}
	}
}
