package com.seldevia.message.parser.impl;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.message.common.MessageRouteUserData;
import com.seldevia.message.common.RouteData;
import com.seldevia.message.common.UserData;
import com.seldevia.message.common.Util;
import com.seldevia.message.parser.IContentInfo;
import com.seldevia.message.parser.IDataHandler;
import com.seldevia.services.message.IRouteData;
import com.seldevia.services.message.IUserData;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a message image in the emcmf format: an int N (the number of bytes after it), then
 * records to the end of the image. A record is an int L (the number of bytes after it) and typed
 * fields (a type byte, an int byte length and the data; type 2 is a UTF-16 string, type 1 raw
 * bytes); its first field is the record's name. All ints and chars are in DEFAULT_ENDIAN.
 * <p>
 * An export appends MMD, RMD and ART records to the stored image and rewrites N, so such records
 * may come twice. A later MMD record replaces the user data of an earlier one, a later RMD entry
 * the route user data of its address id, and a later ART entry the route with the same route type
 * and address id.
 */
public class BinaryDataHandler implements IDataHandler
{
	private static final int ASIC_BIT = 1 << 15;
	private static final String CONTENT_FORMAT = "emcmf";
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private URL m_input = null;
	private long m_offset = 0;
	private long m_length = -1;

	public BinaryDataHandler()
	{
	}

	/**
	 * Sets the input: length bytes from offset of the URL's data; a length of -1 reads to the end.
	 */
	public void setInput(URL input, long offset, long length)
	{
		m_input = input;
		m_offset = offset;
		m_length = length;
	}

	public IMessageArchiveDataInternal doParse() throws DfException
	{
		return parseImage(readInput());
	}

	private byte[] readInput() throws DfException
	{
		InputStream is = null;
		try
		{
			is = m_input.openStream();
			is.skipNBytes(m_offset);
			if (m_length < 0)
			{
				return is.readAllBytes();
			}
			byte[] data = is.readNBytes((int) m_length);
			if (data.length < m_length)
			{
				throw new DfException("The message data ends after " + data.length + " of " + m_length + " bytes");
			}
			return data;
		}
		catch (IOException e)
		{
			throw new DfException(e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					// nothing to do, the data has been read
				}
			}
		}
	}

	/**
	 * Parses a whole image (leading int included); also used for the image of an embedded message.
	 */
	private MessageArchiveData parseImage(byte[] image) throws DfException
	{
		ByteBuffer buf = ByteBuffer.wrap(image).order(DEFAULT_ENDIAN);
		int totalSize = readLength(buf, "message data");

		MessageArchiveData data = new MessageArchiveData();
		List<IUserData> userDataList = null;
		Map<String, IRouteData> routes = new LinkedHashMap<String, IRouteData>();
		List<IContentInfo> smallAttachments = new ArrayList<IContentInfo>();
		List<IContentInfo> attachments = new ArrayList<IContentInfo>();
		List<IContentInfo> embeddedMessages = new ArrayList<IContentInfo>();

		// N covers the records that an export appends, but the records are read to the end anyway
		while (buf.hasRemaining())
		{
			int recordLength = readLength(buf, "record");
			ByteBuffer recordBuf = buf.slice().order(DEFAULT_ENDIAN);
			recordBuf.limit(recordLength);
			buf.position(buf.position() + recordLength);
			List<byte[]> fields = readFields(recordBuf);
			String name = fields.isEmpty() ? "" : toString(fields.get(0));

			if (name.equals("MID"))
			{
				data.setMessageId(stringField(fields, 1, name));
			}
			else if (name.equals("SUB"))
			{
				data.setMessageSubject(stringField(fields, 1, name));
			}
			else if (name.equals("SDT"))
			{
				data.setSentDate(toCalendar(stringField(fields, 1, name)));
			}
			else if (name.equals("RDT"))
			{
				data.setReceiveDate(toCalendar(stringField(fields, 1, name)));
			}
			else if (name.equals("IMP"))
			{
				data.setMessageImportance(stringField(fields, 1, name));
			}
			else if (name.equals("SEN"))
			{
				data.setMessageSensitivity(stringField(fields, 1, name));
			}
			else if (name.equals("CLS"))
			{
				data.setMessageClass(stringField(fields, 1, name));
			}
			else if (name.equals("DOC"))
			{
				data.setMessageDocType(stringField(fields, 1, name));
			}
			else if (name.equals("TRK"))
			{
				data.setTrackingId(stringField(fields, 1, name));
			}
			else if (name.equals("LOG"))
			{
				data.setLogEntry(stringField(fields, 1, name));
			}
			else if (name.equals("CNV"))
			{
				data.setConversationId(stringField(fields, 1, name));
			}
			else if (name.equals("ENC"))
			{
				data.setIsEncrypted(Boolean.parseBoolean(stringField(fields, 1, name).trim()));
			}
			else if (name.equals("OWN"))
			{
				data.setOwnerName(stringField(fields, 1, name));
			}
			else if (name.equals("STO"))
			{
				data.setStorageType(stringField(fields, 1, name));
			}
			else if (name.equals("GRP"))
			{
				data.setUserGroup(stringField(fields, 1, name));
			}
			else if (name.equals("ART"))
			{
				parseRoutes(stringField(fields, 1, name), routes);
			}
			else if (name.equals("MMD"))
			{
				userDataList = parseUserData(stringField(fields, 1, name));
			}
			else if (name.equals("RMD"))
			{
				parseRouteUserData(stringField(fields, 1, name), data);
			}
			else if (name.equals("ATT"))
			{
				ContentInfo info = new ContentInfo();
				info.setContentPosition(intField(fields, 1, name));
				info.setContentName(stringField(fields, 2, name));
				info.setContentMimeType(stringField(fields, 3, name));
				byte[] content = field(fields, 4, name);
				info.setPrimaryContent(content);
				info.setPrimaryContentTotalSize(content.length);
				smallAttachments.add(info);
			}
			else if (name.equals("EXT"))
			{
				ContentInfo info = new ContentInfo();
				info.setContentPosition(intField(fields, 1, name));
				info.setContentName(stringField(fields, 2, name));
				info.setContentMimeType(stringField(fields, 3, name));
				info.setExternalAttachmentFilePath(stringField(fields, 4, name));
				if (fields.size() > 5)
				{
					info.setContentId(stringField(fields, 5, name));
				}
				attachments.add(info);
			}
			else if (name.equals("EMB"))
			{
				ContentInfo info = new ContentInfo();
				info.setContentPosition(intField(fields, 1, name));
				info.setContentFormat(CONTENT_FORMAT);
				info.setEmbeddedMessageData(parseImage(field(fields, 2, name)));
				embeddedMessages.add(info);
			}
			// records of other names are skipped
		}

		data.setUserDataList(userDataList);
		setRoutes(routes, data);
		data.setSmallAttachments(toArray(smallAttachments));
		data.setAttachments(toArray(attachments));
		data.setEmbeddedMessages(toArray(embeddedMessages));
		data.setAttachmentCount(smallAttachments.size() + attachments.size() + embeddedMessages.size());
		data.setMessageSize(Long.valueOf(image.length));

		ContentInfo messageData = new ContentInfo();
		messageData.setContentFormat(CONTENT_FORMAT);
		messageData.setPrimaryContent(image);
		messageData.setPrimaryContentTotalSize(totalSize);
		data.setMessageData(messageData);
		return data;
	}

	/**
	 * Reads an int length and checks that that many bytes follow.
	 */
	private int readLength(ByteBuffer buf, String what) throws DfException
	{
		if (buf.remaining() < 4)
		{
			throw new DfException("Truncated " + what + ": no length");
		}
		int length = buf.getInt();
		if (length < 0 || length > buf.remaining())
		{
			throw new DfException("Truncated " + what + ": length " + length + ", but " + buf.remaining() + " bytes left");
		}
		return length;
	}

	private List<byte[]> readFields(ByteBuffer recordBuf) throws DfException
	{
		List<byte[]> fields = new ArrayList<byte[]>();
		while (recordBuf.hasRemaining())
		{
			recordBuf.get(); // the field type (2 string, 1 raw bytes): the record says how a field is read
			int fieldLength = readLength(recordBuf, "field");
			byte[] field = new byte[fieldLength];
			recordBuf.get(field);
			fields.add(field);
		}
		return fields;
	}

	private byte[] field(List<byte[]> fields, int index, String recordName) throws DfException
	{
		if (index >= fields.size())
		{
			throw new DfException("Record " + recordName + " has no field " + index);
		}
		return fields.get(index);
	}

	private String stringField(List<byte[]> fields, int index, String recordName) throws DfException
	{
		return toString(field(fields, index, recordName));
	}

	private int intField(List<byte[]> fields, int index, String recordName) throws DfException
	{
		String value = stringField(fields, index, recordName);
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new DfException("Record " + recordName + ": not a number: " + value);
		}
	}

	/**
	 * A string field is UTF-16, two bytes a char in DEFAULT_ENDIAN.
	 */
	private static String toString(byte[] field)
	{
		return ByteBuffer.wrap(field).order(DEFAULT_ENDIAN).asCharBuffer().toString();
	}

	private static Calendar toCalendar(String value) throws DfException
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(Util.GMT_ZONE);
		Calendar calendar = Calendar.getInstance(Util.GMT_ZONE);
		try
		{
			calendar.setTime(format.parse(value.trim()));
		}
		catch (ParseException e)
		{
			throw new DfException("Not a date: " + value);
		}
		return calendar;
	}

	/**
	 * Parses ART text: entries "bits;type;addrId;address" joined by ','. bits is one char (the
	 * route bit flags, bit 15 set by an export); a ',' inside an address is written "\,".
	 */
	private void parseRoutes(String value, Map<String, IRouteData> routes) throws DfException
	{
		int pos = 0;
		int length = value.length();
		while (pos < length)
		{
			char bits = value.charAt(pos++);
			if (pos >= length || value.charAt(pos) != ';')
			{
				throw new DfException("Malformed ART entry at " + (pos - 1) + ": " + value);
			}
			pos++;
			int typeEnd = value.indexOf(';', pos);
			int idEnd = typeEnd < 0 ? -1 : value.indexOf(';', typeEnd + 1);
			if (idEnd < 0)
			{
				throw new DfException("Malformed ART entry at " + (pos - 2) + ": " + value);
			}
			String routeType = value.substring(pos, typeEnd);
			String addressId = value.substring(typeEnd + 1, idEnd);
			pos = idEnd + 1;

			StringBuilder address = new StringBuilder();
			while (pos < length)
			{
				char c = value.charAt(pos);
				if (c == '\\' && pos + 1 < length && value.charAt(pos + 1) == ',')
				{
					address.append(',');
					pos += 2;
				}
				else if (c == ',')
				{
					pos++;
					break;
				}
				else
				{
					address.append(c);
					pos++;
				}
			}

			RouteData route = new RouteData();
			route.setRouteBitMask(bits & ~ASIC_BIT);
			try
			{
				route.setRouteType(Integer.parseInt(routeType.trim()));
			}
			catch (NumberFormatException e)
			{
				throw new DfException("ART: not a route type: " + routeType);
			}
			route.setMessageAddressId(addressId);
			route.setMessageAddress(address.toString());
			routes.put(route.getRouteType() + ";" + addressId, route);
		}
	}

	/**
	 * Puts the routes into the from, to, cc, bcc, dist and aid lists (route types 1 to 6); a list
	 * stays null when it has no entries. Other route types are dropped.
	 */
	private void setRoutes(Map<String, IRouteData> routes, MessageArchiveData data) throws DfException
	{
		IDfList[] lists = new IDfList[7];
		for (IRouteData route : routes.values())
		{
			int routeType = route.getRouteType();
			if (routeType < 1 || routeType > 6)
			{
				continue;
			}
			if (lists[routeType] == null)
			{
				lists[routeType] = new DfList();
			}
			lists[routeType].append(route);
		}
		data.setFromAddresses(lists[1]);
		data.setToAddresses(lists[2]);
		data.setCcAddresses(lists[3]);
		data.setBccAddresses(lists[4]);
		data.setDistAddresses(lists[5]);
		data.setAidAddresses(lists[6]);
	}

	/**
	 * Parses MMD text "tag=data;tag=data".
	 */
	private List<IUserData> parseUserData(String value)
	{
		List<IUserData> userDataList = new ArrayList<IUserData>();
		for (String entry : value.split(";"))
		{
			if (entry.length() == 0)
			{
				continue;
			}
			int eq = entry.indexOf('=');
			UserData userData = new UserData();
			userData.setUserTag(eq < 0 ? entry : entry.substring(0, eq));
			userData.setUserData(eq < 0 ? "" : entry.substring(eq + 1));
			userDataList.add(userData);
		}
		return userDataList;
	}

	/**
	 * Parses RMD text "addrId;tag=data,tag=data;addrId;...". An address without pairs gets no
	 * route user data.
	 */
	private void parseRouteUserData(String value, MessageArchiveData data)
	{
		String[] parts = value.split(";", -1);
		for (int i = 0; i < parts.length; i += 2)
		{
			String addressId = parts[i];
			String pairs = i + 1 < parts.length ? parts[i + 1] : "";
			MessageRouteUserData routeUserData = null;
			for (String pair : pairs.split(","))
			{
				if (pair.length() == 0)
				{
					continue;
				}
				if (routeUserData == null)
				{
					routeUserData = new MessageRouteUserData();
					routeUserData.setAddressId(addressId);
				}
				int eq = pair.indexOf('=');
				routeUserData.addUserData(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
			if (routeUserData != null)
			{
				data.setMessageRouteUserData(routeUserData);
			}
		}
	}

	private static IContentInfo[] toArray(List<IContentInfo> list)
	{
		return list.isEmpty() ? null : list.toArray(new IContentInfo[list.size()]);
	}
}
