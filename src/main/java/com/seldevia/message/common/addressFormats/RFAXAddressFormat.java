/*
 * Parses as FAXAddressFormat, then keeps only the text after the first = in the primary domain:
 * FAX=12345 becomes 12345.
 */
package com.seldevia.message.common.addressFormats;

public class RFAXAddressFormat extends FAXAddressFormat {
	
	static final int type = 11;
	
	public void parseEmailAddress()
	{
		super.parseEmailAddress();
		if( m_msgAddrData.getPrimaryDomain() != null )
		{
			String[] s = m_msgAddrData.getPrimaryDomain().split("=");
			if( s.length > 1 )
				m_msgAddrData.setPrimaryDomain(s[1]);
		}
		m_msgAddrData.setAddrType(type);
	}
	
}
