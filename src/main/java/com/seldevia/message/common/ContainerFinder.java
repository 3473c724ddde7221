package com.seldevia.message.common;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.message.impl.MessageIdentities;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.util.Calendar;

/**
 * Finds the container (a dm_message_container) that a lightweight message object shares its
 * folder and its archive attributes with.
 */
public class ContainerFinder
{
	private static final String TYPE_NAME = "dm_message_container";
	private static final String DATAMODEL_VERSION = "6.5.0";

	/**
	 * Returns the container in the message's first folder whose is_archive_message ("1" in
	 * archive mode, else "0"), message_class, message_doctype and retention_start_date are the
	 * message's. When there is none, it is created (and the folder too, when missing).
	 */
	public static IDfSysObject findParentContainerObject(IDfSession session, IMessageArchiveDataInternal data,
		boolean isArchiveMode) throws DfException
	{
		String folderPath = data.getFolderPaths().getString(0);
		String isArchiveMessage = isArchiveMode ? "1" : "0";
		String messageClass = String.valueOf(data.getMessageClass());
		String messageDocType = String.valueOf(data.getMessageDocType());
		Calendar retentionStartDate = data.getRetentionStartDate();

		if (session.getObjectByPath(folderPath) == null)
		{
			Util.createFolders(session, folderPath);
		}

		// The date is compared on the objects: the strings select the candidates.
		String dql = "select r_object_id from " + TYPE_NAME
			+ " where folder('" + MessageIdentities.escapeDql(folderPath) + "')"
			+ " and is_archive_message = '" + isArchiveMessage + "'"
			+ " and message_class = '" + MessageIdentities.escapeDql(messageClass) + "'"
			+ " and message_doctype = '" + MessageIdentities.escapeDql(messageDocType) + "'";
		for (IDfPersistentObject candidate : Util.getObjects(session, dql))
		{
			if (sameTime(candidate.getTime("retention_start_date"), retentionStartDate))
			{
				return (IDfSysObject) candidate;
			}
		}

		IDfSysObject container = (IDfSysObject) session.newObject(TYPE_NAME);
		container.setString("is_archive_message", isArchiveMessage);
		container.setString("message_class", messageClass);
		container.setString("message_doctype", messageDocType);
		container.setString("datamodel_version", DATAMODEL_VERSION);
		if (retentionStartDate != null)
		{
			container.setTime("retention_start_date", Util.toDfTime(retentionStartDate));
		}
		container.link(folderPath);
		container.save();
		return container;
	}

	private static boolean sameTime(IDfTime stored, Calendar wanted)
	{
		if (stored == null || stored.getDate() == null)
		{
			return wanted == null;
		}
		return wanted != null && stored.getDate().getTime() == wanted.getTimeInMillis();
	}
}
