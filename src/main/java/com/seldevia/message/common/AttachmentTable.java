package com.seldevia.message.common;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.impl.MessageIdentities;

/**
 * One attachment of a message (a dm_message_attachment object), and the relations (dm_relation
 * objects) from a message to the repository objects that hold its attachments.
 */
public class AttachmentTable
{
	private static final String TYPE_NAME = "dm_message_attachment";
	private static final String RELATION_TYPE_NAME = "dm_relation";
	/**
	 * The relation_name of every relation from a message to one of its attachment objects.
	 */
	private static final String RELATION_NAME = "message_attachment";

	private IDfId m_messageObjectId;
	private int m_attachmentPosition;
	private String m_attachmentName;
	private String m_attachmentFormat;

	private AttachmentTable(IDfId messageObjectId, int attachmentPosition, String attachmentName,
		String attachmentFormat)
	{
		m_messageObjectId = messageObjectId;
		m_attachmentPosition = attachmentPosition;
		m_attachmentName = attachmentName;
		m_attachmentFormat = attachmentFormat;
	}

	public static AttachmentTable createAttachmentTable(IDfSession session, IDfId messageObjectId,
		int attachmentPosition, String attachmentName, String attachmentFormat) throws DfException
	{
		return new AttachmentTable(messageObjectId, attachmentPosition, attachmentName, attachmentFormat);
	}

	public void saveEntry(IDfSession session) throws DfException
	{
		IDfPersistentObject row = session.newObject(TYPE_NAME);
		row.setString("message_object_id", m_messageObjectId.getId());
		row.setInt("attachment_position", m_attachmentPosition);
		row.setString("attachment_name", m_attachmentName);
		row.setString("attachment_format", m_attachmentFormat);
		row.save();
	}

	/**
	 * Relates this entry's message to the object holding the attachment, at this entry's
	 * position.
	 */
	public void createAttachmentRelation(IDfSession session, String attachmentObjectId, String attachmentName)
		throws DfException
	{
		saveRelation(session, m_messageObjectId, new DfId(attachmentObjectId), attachmentName,
			Integer.valueOf(m_attachmentPosition));
	}

	public static void addAttachmentRelations(IDfSession session, IDfId attachmentObjectId, IDfId messageObjectId,
		String attachmentName) throws DfException
	{
		saveRelation(session, messageObjectId, attachmentObjectId, attachmentName, null);
	}

	/**
	 * The description is the attachment's file name, which an export writes the content to.
	 */
	public static void addAttachmentRelations(IDfSession session, IDfId attachmentObjectId, IDfId messageObjectId,
		String onDiskFileName, int attachmentPosition) throws DfException
	{
		saveRelation(session, messageObjectId, attachmentObjectId, onDiskFileName, Integer.valueOf(attachmentPosition));
	}

	/**
	 * The relations of the message to its attachment objects, with the columns child_id (the
	 * attachment object), format_name (the format of its primary content) and description, in
	 * position order. The caller closes the collection.
	 */
	public static IDfCollection getAttachmentRelations(IDfSession session, IDfId messageObjectId) throws DfException
	{
		String dql = "select rel.child_id, sys.a_content_type as format_name, rel.description"
			+ " from " + RELATION_TYPE_NAME + " rel, dm_sysobject sys"
			+ " where rel.child_id = sys.r_object_id"
			+ " and rel.relation_name = '" + MessageIdentities.escapeDql(RELATION_NAME) + "'"
			+ " and rel.parent_id = '" + MessageIdentities.escapeDql(messageObjectId.getId()) + "'"
			+ " order by rel.order_no, rel.r_object_id";
		IDfQuery query = new DfQuery(dql);
		return query.execute(session, IDfQuery.DF_READ_QUERY);
	}

	private static void saveRelation(IDfSession session, IDfId parentId, IDfId childId, String description,
		Integer orderNo) throws DfException
	{
		IDfPersistentObject relation = session.newObject(RELATION_TYPE_NAME);
		relation.setString("relation_name", RELATION_NAME);
		relation.setId("parent_id", parentId);
		relation.setId("child_id", childId);
		relation.setString("description", description);
		if (orderNo != null)
		{
			relation.setInt("order_no", orderNo.intValue());
		}
		relation.save();
	}
}
