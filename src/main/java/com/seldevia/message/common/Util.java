package com.seldevia.message.common;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.message.impl.MessageIdentities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Helpers of the messaging application.
 */
public class Util
{
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

	/**
	 * Drops the backslash before '"', '\' and ','. Other backslashes, "\'" included, are kept.
	 */
	public static String unescapeString(String s)
	{
		if (s == null || s.indexOf('\\') == -1)
		{
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int length = s.length();
		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < length)
			{
				char next = s.charAt(i + 1);
				if (next == '"' || next == '\\' || next == ',')
				{
					sb.append(next);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Writes the stream to the file. The stream is not closed.
	 */
	public static void toFile(InputStream in, String filePath) throws IOException
	{
		OutputStream out = new FileOutputStream(filePath);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Returns 00:00:00.000 of the day of the date in the zone.
	 */
	public static Calendar midnight(Date date, TimeZone zone)
	{
		Calendar cal = Calendar.getInstance(zone);
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Returns the time of the calendar, or null for null.
	 */
	public static IDfTime toDfTime(Calendar cal)
	{
		if (cal == null)
		{
			return null;
		}
		return new DfTime(cal.getTime());
	}

	/**
	 * Returns the route bit flags stored (as a decimal number) in route_bit_flags.
	 */
	public static int decodeRouteBitFlags(String routeBitFlags) throws DfException
	{
		try
		{
			return Integer.parseInt(routeBitFlags);
		}
		catch (NumberFormatException e)
		{
			throw new DfException("Invalid route bit flags: " + routeBitFlags);
		}
	}

	/**
	 * Returns the name of the format with the file extension, or null when there is none.
	 */
	public static String getEmailArchiveDefaultFormatNameByExtension(String extension, IDfSession session) throws DfException
	{
		String qualification = "dm_format where dos_extension = '" + MessageIdentities.escapeDql(extension) + "'";
		IDfFormat format = (IDfFormat) session.getObjectByQualification(qualification);
		if (format == null)
		{
			return null;
		}
		return format.getName();
	}

	/**
	 * Creates the cabinet and the folders of the path that do not exist yet.
	 */
	public static void createFolders(IDfSession session, String folderPath) throws DfException
	{
		String[] names = folderPath.split("/");
		String parentPath = null;
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].length() == 0)
			{
				continue;
			}
			String path = (parentPath == null ? "" : parentPath) + "/" + names[i];
			if (session.getObjectByPath(path) == null)
			{
				IDfSysObject folder = (IDfSysObject) session.newObject(parentPath == null ? "dm_cabinet" : "dm_folder");
				folder.setObjectName(names[i]);
				if (parentPath != null)
				{
					folder.link(parentPath);
				}
				folder.save();
			}
			parentPath = path;
		}
	}

	/**
	 * Returns a new list of the elements of the list.
	 */
	public static List toObjList(IDfList list) throws DfException
	{
		int count = list.getCount();
		List result = new ArrayList(count);
		for (int i = 0; i < count; i++)
		{
			result.add(list.get(i));
		}
		return result;
	}

	/**
	 * Runs a select of r_object_id and returns the objects. The ids are read first and the
	 * collection is closed before any object is fetched, so that the caller may change them.
	 */
	static List<IDfPersistentObject> getObjects(IDfSession session, String dql) throws DfException
	{
		List<IDfId> ids = new ArrayList<IDfId>();
		IDfCollection coll = new DfQuery(dql).execute(session, IDfQuery.DF_READ_QUERY);
		try
		{
			while (coll.next())
			{
				ids.add(coll.getId("r_object_id"));
			}
		}
		finally
		{
			coll.close();
		}
		List<IDfPersistentObject> objects = new ArrayList<IDfPersistentObject>();
		for (IDfId id : ids)
		{
			IDfPersistentObject object = session.getObject(id);
			if (object != null)
			{
				objects.add(object);
			}
		}
		return objects;
	}
}
