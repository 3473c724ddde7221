package com.seldevia.message.common;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.message.common.addressFormats.AddressParserFactory;
import com.seldevia.message.common.addressFormats.IAddressFormat;
import com.seldevia.services.message.IMessageAddressData;
import com.seldevia.services.message.impl.MessageIdentities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Saves the addresses of one repository (dm_message_address objects) and remembers the ids of
 * the addresses saved through it, so that an address is saved once. Obtained from
 * DocbaseSpecificFactory.getEmailAddressManager.
 */
public class EmailAddressManager
{
	private static final String TYPE_NAME = "dm_message_address";

	/**
	 * Ids of addresses saved through this manager and committed.
	 */
	private final Set<String> m_savedAddressIds = Collections.synchronizedSet(new HashSet<String>());

	EmailAddressManager()
	{
	}

	/**
	 * Removes from the set the null entries and the entries whose address id is already cached or
	 * already stored in the repository.
	 */
	public void removeDuplicateEmailAddresses(IDfSession session, Set<IMessageAddressData> entries)
		throws DfException
	{
		if (entries == null)
		{
			return;
		}
		for (Iterator<IMessageAddressData> it = entries.iterator(); it.hasNext();)
		{
			IMessageAddressData entry = it.next();
			if (entry == null || m_savedAddressIds.contains(entry.getAddressId()))
			{
				it.remove();
				continue;
			}
			IDfId id = session.getIdByQualification(TYPE_NAME + " where addr_id = '"
				+ MessageIdentities.escapeDql(entry.getAddressId()) + "'");
			if (id != null && !id.isNull())
			{
				it.remove();
			}
		}
	}

	/**
	 * Saves one dm_message_address object per entry. The address, of the form
	 * TYPE:"Friendly name"&lt;value&gt;, is stored whole; the text after the TYPE prefix is parsed
	 * by the parser of that address type into the friendly name, mail user, primary domain, sub
	 * domain and address type. When the parser fails, those parts are left empty.
	 */
	public void saveEmailAddressTableEntries(IDfSession session, Set<IMessageAddressData> entries)
		throws DfException
	{
		if (entries == null)
		{
			return;
		}
		for (IMessageAddressData entry : entries)
		{
			if (entry == null)
			{
				continue;
			}
			String address = entry.getAddress();
			AddressData parsed = parseAddress(address);

			IDfPersistentObject row = session.newObject(TYPE_NAME);
			row.setString("addr_id", entry.getAddressId());
			row.setString("email_addr", address);
			if (parsed != null)
			{
				row.setString("friendly_name", parsed.getFriendlyName());
				row.setString("mail_user", parsed.getMailUser());
				row.setString("primary_domain", parsed.getPrimaryDomain());
				row.setString("sub_domain", parsed.getSubDomain());
				row.setInt("addr_type", parsed.getAddrType());
			}
			row.save();
		}
	}

	/**
	 * Remembers the address ids of the entries, once they are committed.
	 */
	public void cacheEmailAddressIds(Set<IMessageAddressData> entries)
	{
		if (entries == null)
		{
			return;
		}
		for (IMessageAddressData entry : entries)
		{
			if (entry != null)
			{
				m_savedAddressIds.add(entry.getAddressId());
			}
		}
	}

	/**
	 * Returns the parsed parts of the address, or null when it could not be parsed.
	 */
	private AddressData parseAddress(String address)
	{
		String addrType = null;
		String value = address;
		int colon = address == null ? -1 : address.indexOf(':');
		if (colon != -1)
		{
			addrType = address.substring(0, colon);
			value = address.substring(colon + 1);
		}
		AddressData parsed = new AddressData();
		parsed.setAddress(value);
		try
		{
			IAddressFormat parser = AddressParserFactory.createParserInstance(addrType);
			parser.init(parsed);
			parser.parseEmailAddress();
			return parsed;
		}
		catch (Exception e)
		{
			DfLogger.getLogger(this).warn("[INVALID_ADDRESS_FORMAT]error: Cannot parse address: " + address, e);
			return null;
		}
	}
}
