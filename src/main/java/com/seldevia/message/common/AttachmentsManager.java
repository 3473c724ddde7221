package com.seldevia.message.common;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.impl.MessageIdentities;
import com.seldevia.services.message.internal.IMessageArchiveInternal;

/**
 * Makes the folder that holds the attachments of a collaboration message. Obtained from
 * DocbaseSpecificFactory.getAttachmentsManager.
 */
public class AttachmentsManager
{
	private static final String FOLDER_NAME_SUFFIX = "_attachments";

	private IDfSession m_session;

	AttachmentsManager(IDfSession session)
	{
		m_session = session;
	}

	/**
	 * Returns the id of the message's attachments folder, a folder of the given type named
	 * &lt;message object id&gt;_attachments in the message's first folder. The folder is created on
	 * the first call for a message; later calls find it.
	 */
	public IDfId createFolder(IMessageArchiveInternal message, String folderType) throws DfException
	{
		IDfFolder messageFolder = (IDfFolder) m_session.getObject(message.getFolderId(0));
		String parentPath = messageFolder.getFolderPath(0);
		String folderName = message.getObjectId().getId() + FOLDER_NAME_SUFFIX;

		IDfId folderId = m_session.getIdByQualification(folderType + " where object_name = '"
			+ MessageIdentities.escapeDql(folderName) + "' and folder('"
			+ MessageIdentities.escapeDql(parentPath) + "')");
		if (folderId != null && !folderId.isNull())
		{
			return folderId;
		}

		IDfFolder folder = (IDfFolder) m_session.newObject(folderType);
		folder.setObjectName(folderName);
		folder.link(parentPath);
		folder.save();
		return folder.getObjectId();
	}
}
