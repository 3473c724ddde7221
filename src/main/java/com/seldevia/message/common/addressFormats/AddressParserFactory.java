package com.seldevia.message.common.addressFormats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AddressParserFactory 
{
	/**
	 * Address types that have their own parser class. Any other type, null included, falls back to
	 * OTHER.
	 */
	static final Set htmapping;
	static
	{
			htmapping = new HashSet(23);
			htmapping.add("EX");
			htmapping.add("SMTP");
			htmapping.add("NOTES");
			htmapping.add("GWISE");
			htmapping.add("FAX");
			htmapping.add("BUSDEV");
			htmapping.add("MAPIPDL");
			htmapping.add("MAILTO");
			htmapping.add("NONE");
			htmapping.add("SYSTEM");
			htmapping.add("UNKNOWN");
			htmapping.add("RFAX");
			htmapping.add("PHN");
			htmapping.add("MS");
			htmapping.add("X400");
	}
	
	/**
	 * Each thread keeps its own map from address type to parser. A cached parser is reused only by
	 * the thread that created it, so callers on one thread share that instance.
	 */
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
		if( !htmapping.contains(addrType))
			addrType = "OTHER";
		
		HashMap hmap = (HashMap)m_localparsingHelperTable.get();
		IAddressFormat addrFormat;
		if(hmap.containsKey(addrType))
		{
			addrFormat = (IAddressFormat)hmap.get(addrType);
		}
		else
		{
			// The class name is built from the type, e.g. "SMTP" loads SMTPAddressFormat. The new
			// instance is then cached under the type.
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
