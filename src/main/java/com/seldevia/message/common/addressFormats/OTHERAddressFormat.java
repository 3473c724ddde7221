/*
 * Handles any type code without its own class. It expects exactly one quote-and-< pair; otherwise
 * it logs a warning and keeps the whole address as the friendly name.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class OTHERAddressFormat implements IAddressFormat {

	static final int type = 13;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	public void parseEmailAddress()
	{
		String addr = m_msgAddrData.getAddress();
		String[] s = addr.split("\"<");
		if( s.length == 2 )
		{
			// For "Jo"<x:jo@host> the pieces "Jo and x:jo@host> give friendly name Jo and primary
			// domain x:jo@host, with the leading quote and the trailing > cut.
			m_msgAddrData.setFriendlyName(Util.unescapeString(s[0].substring(1)));
			m_msgAddrData.setPrimaryDomain(Util.unescapeString(s[1].substring(0,s[1].length()-1)));
		}
		else
		{
				DfLogger.getLogger(this).warn("[INVALID_ADDRESS_FORMAT]error: Ambiguous Address Format:" + addr);
				m_msgAddrData.setFriendlyName(Util.unescapeString(addr));
				// The address field is cleared after an ambiguous format.
				m_msgAddrData.setAddress(null);
		}
		m_msgAddrData.setAddrType(type);
}
}
