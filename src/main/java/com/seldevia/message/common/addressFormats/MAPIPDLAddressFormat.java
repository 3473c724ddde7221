/*
 * Sets only the type code and the friendly name, taken as the text between the first and second
 * quotes of the unescaped address.
 */
package com.seldevia.message.common.addressFormats;

import com.seldevia.message.common.Util;
import com.seldevia.services.message.internal.IMessageAddressTable;

public class MAPIPDLAddressFormat implements IAddressFormat {

	static final int type = 6;
	IMessageAddressTable m_msgAddrData;
	
	public void init(IMessageAddressTable addrData)
	{
		m_msgAddrData = addrData;
	}

	public void parseEmailAddress()
	{
		String unescapedAddr = Util.unescapeString(m_msgAddrData.getAddress());
		String[] s = unescapedAddr.split("\"");
		// For "Team" the split gives an empty piece, then Team; the address needs at least one
		// quote.
		m_msgAddrData.setFriendlyName(s[1]);
		m_msgAddrData.setAddrType(type);
	}
}
