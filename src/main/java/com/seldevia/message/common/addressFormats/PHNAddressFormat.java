/*
 * Parses exactly as MAILTOAddressFormat, then overwrites the type code the parent set with its
 * own.
 */
package com.seldevia.message.common.addressFormats;

public class PHNAddressFormat extends MAILTOAddressFormat {

	static final int type = 12;
	
	public void parseEmailAddress()
	{
		super.parseEmailAddress();
		m_msgAddrData.setAddrType(type);
	}
}
