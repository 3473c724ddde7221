/*
 * Maps an address type code to a parser implementing IAddressFormat. createParserInstance swaps
 * any unlisted code for OTHER, then checks a per-thread map for a parser already built for that
 * code. On a miss, loadProperFormatClass creates the class with its no-argument constructor and
 * stores it in the same map. Each thread therefore reuses one parser instance per code, so that
 * parser needs init with new address data before each parse.
 */
package com.seldevia.message.common.addressFormats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AddressParserFactory 
{
	static final Set s_typesWithParser;
	static
	{
			s_typesWithParser = new HashSet(23);
			s_typesWithParser.add("EX");
			s_typesWithParser.add("SMTP");
			s_typesWithParser.add("NOTES");
			s_typesWithParser.add("GWISE");
			s_typesWithParser.add("FAX");
			s_typesWithParser.add("BUSDEV");
			s_typesWithParser.add("MAPIPDL");
			s_typesWithParser.add("MAILTO");
			s_typesWithParser.add("NONE");
			s_typesWithParser.add("SYSTEM");
			s_typesWithParser.add("UNKNOWN");
			s_typesWithParser.add("RFAX");
			s_typesWithParser.add("PHN");
			s_typesWithParser.add("MS");
			s_typesWithParser.add("X400");
	}
	
	public static final ThreadLocal m_localparsingHelperTable = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return new HashMap();
		}
	};
	
	public static IAddressFormat createParserInstance(String addrType) throws
		ClassNotFoundException,IllegalAccessException,InstantiationException
	{
		// The match is exact and case-sensitive, so a null or lower-case code such as smtp falls
		// back to OTHER.
		if( !s_typesWithParser.contains(addrType))
			addrType = "OTHER";
		
		HashMap hmap = (HashMap)m_localparsingHelperTable.get();
		IAddressFormat addrFormat;
		if(hmap.containsKey(addrType))
		{
			addrFormat = (IAddressFormat)hmap.get(addrType);
		}
		else
		{
			// The class name is the package, the code and AddressFormat, so SMTP loads
			// SMTPAddressFormat; a missing class surfaces as ClassNotFoundException.
			addrFormat = loadProperFormatClass("com.seldevia.message.common.addressFormats."+addrType + "AddressFormat",addrType);
		}
		return addrFormat;
	}

	private static IAddressFormat loadProperFormatClass(String name, String addrType) 
	throws ClassNotFoundException,IllegalAccessException, InstantiationException 
	{
		IAddressFormat addrFormat = (IAddressFormat)Class.forName(name).newInstance();
		((HashMap)m_localparsingHelperTable.get()).put(addrType,addrFormat);
		return addrFormat;
	}
	
}
