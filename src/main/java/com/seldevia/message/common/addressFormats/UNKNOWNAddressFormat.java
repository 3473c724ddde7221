/*
 * Parses exactly as SYSTEMAddressFormat, then overwrites the type code the parent set with its
 * own.
 */
package com.seldevia.message.common.addressFormats;

public class UNKNOWNAddressFormat extends SYSTEMAddressFormat
{
	static final int type = 9;

	public void parseEmailAddress()
	{
		super.parseEmailAddress();
		m_msgAddrData.setAddrType(type);
	}
}
