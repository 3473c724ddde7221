package com.seldevia.message.common.addressFormats;

import com.seldevia.services.message.internal.IMessageAddressTable;

/**
 * Parser of one address type. The address to parse is the part after "TYPE:", e.g.
 * "\"Friendly name\"<value>"; the parts found are set on the address table.
 */
public interface IAddressFormat
{
	/**
	 * Sets the address table to read the address from and to fill.
	 */
	public void init(IMessageAddressTable addrData);

	/**
	 * Parses the address of the address table into its parts and sets the address type.
	 */
	public void parseEmailAddress();
}
