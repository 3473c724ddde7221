/*
 * Parses exactly as FAXAddressFormat, then overwrites the type code the parent set with its own.
 */
package com.seldevia.message.common.addressFormats;

public class BUSDEVAddressFormat extends FAXAddressFormat {

	static final int type = 5;
	
	public void parseEmailAddress()
	{
		super.parseEmailAddress();
		m_msgAddrData.setAddrType(type);
	}
}
