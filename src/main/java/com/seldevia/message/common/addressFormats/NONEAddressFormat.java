/*
 * Parses exactly as MAPIPDLAddressFormat, then overwrites the type code the parent set with its
 * own.
 */
package com.seldevia.message.common.addressFormats;

public class NONEAddressFormat extends MAPIPDLAddressFormat {

	static final int type = 7;
	
	public void parseEmailAddress()
	{
		super.parseEmailAddress();
		m_msgAddrData.setAddrType(type);
	}
}
