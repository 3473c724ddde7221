package com.seldevia.services.message.impl;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.message.parser.IDataHandler;
import com.seldevia.message.parser.impl.BinaryDataHandler;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.message.internal.IMessageArchiveDataInternal;

import java.io.File;

/**
 * DESCRIPTION: Implementation of IMessageIdentities.
 */
public class MessageIdentities implements IMessageIdentities
{
  // ///////////////////////////////////////////////////////////////////////
  // PUBLIC INTERFACE
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Constructor for use when only the object identifier of a message archive
   * object is given.
   */
  public MessageIdentities(IDfId objectId)
  {
    m_objectId = objectId;
  }

  /**
   * Constructor for use when only the message identifier of a message archive
   * object is given.
   */
  public MessageIdentities(String messageId)
  {
    m_messageId = messageId;
  }

  /**
   * Constructor for use when both the message identifier and object identifier
   * of a message archive object are known.
   */
  public MessageIdentities(IDfId objectId,
                           String messageId)
  {
    m_objectId = objectId;
    m_messageId = messageId;
  }

  /**
   * Copy constructor.
   */
  public MessageIdentities(IMessageIdentities identities)
  {
    m_objectId = identities.getObjectId();
    m_messageId = identities.getMessageId();
    return;
  }

  /**
   * Returns the message identifier.
   */
  public String getMessageId()
  {
    return m_messageId;
  }

  /**
   * Returns the identifier of the message archive object.
   */
  public IDfId getObjectId()
  {
    return m_objectId;
  }

  /**
   * @deprecated Use resolveIdentities() instead.
   */
  public void resolve(IDfSession session) throws MessageArchiveException
  {
    resolveIdentities(session);
  }

  /**
   * Resolves the missing identity using the supplied session. If the message
   * id names an existing file, the message id is parsed from that file;
   * otherwise the object id is looked up by message id. If no message id is
   * given, it is looked up by object id.
   */
  public void resolveIdentities(IDfSession session) throws MessageArchiveException
  {
    try
    {
      // An empty message id counts as missing. In that case the object id must be set, because
      // findMessageId reads it.
      if ((m_messageId != null) && (m_messageId.length() != 0))
      {
        // When both identities are already set, nothing is resolved or changed.
        if (m_objectId == null)
        {
          File file = new File(m_messageId);
          // The message id is tried as a file path first. When it names a file, only the message
          // id is taken from that file and the object id stays null.
          if (file.exists())
          {
            IDataHandler dataHandler = new BinaryDataHandler();
            dataHandler.setInput(file.toURL(), 0, -1);
            IMessageArchiveDataInternal mailMessageData = dataHandler.doParse();
            // The length is set from the repository before the id is read back from the parsed
            // data.
            mailMessageData.setMessageIdLength(mailMessageData.getRepositoryMessageIdLength(session));
            m_messageId = mailMessageData.getMessageId();
          }
          else
          {
            // get the message_id
            m_messageId = stripIdTimeStampIfExists(m_messageId);

            // look in the repository for matching message
            m_objectId = findObjectId(session);
          }
        }
      }
      else
      {
        // look up the message id from the object id
        m_messageId = findMessageId(session);
      }

    } catch (Throwable t)
    {
      // Every failure is converted and thrown. That includes the NumberFormatException from
      // stripIdTimeStampIfExists and repository errors.
      throw MailMessageUtil.convertToMessageArchiveException(t.getMessage(), t);
    }
  }

  IDfId findObjectId(IDfSession session) throws DfException
  {
    // The message id is escaped, so a quote inside it cannot end the DQL literal.
    return session.getIdByQualification("dm_message_archive where message_id = '" + escapeDql(m_messageId) + "'");
  }

  //
  // this looks for the object with the highest message_link_count
  IDfId findObjectIdWithMaxLink(IDfSession session) throws DfException
  {
    String qual = "dm_message_archive where message_link_count = (select max(message_link_count) " +
                   "from dm_message_archive where message_id='" + escapeDql(m_messageId) + "')";
    return session.getIdByQualification(qual);
  }

  private String findMessageId(IDfSession session) throws DfException
  {
    String messageId = null;
    // Only the first matching row is read. The result stays null when no object has this id.
    String qry = "select message_id from dm_message_archive " +
        "where r_object_id = '" + m_objectId.getId() + "'";
    IDfCollection col = null;
    IDfQuery q = null;

    try
    {
      q = new DfQuery();
      q.setDQL(qry);
      col = q.execute(session, IDfQuery.DF_QUERY);
      if (col.next())
        messageId = col.getString("message_id");
    } finally
    {
      // The collection is closed even when the query or the read throws.
      if (col != null)
      {
        col.close();
      }
    }
    return messageId;
  }

  public String stripIdTimeStampIfExists(String messageId)
  {
    if (messageId != null)
    {
      // A 50-character id loses its first 8 characters, leaving 42. Ids of 42 or 24 characters are
      // returned as given, and a 16-character id must parse as an object id. Any other length
      // throws, and null is returned as null.
      if (messageId.length() == 50)
      {
        return messageId.substring(8);
      }
      else if (messageId.length() == 42)
      {
        return messageId;
      }
      else if (messageId.length() == 24)
      {
        return messageId;
      }
      else if (messageId.length() == 16)
      {
        IDfId id = new DfId(messageId);
        if (id.isObjectId())
        {
          return messageId;
        }
        throw new NumberFormatException("Copied message does not have a valid message_id");
      }
      else
      {
        // any other length is not a valid message id
        throw new NumberFormatException("The message id must be 42 char or 50 characters long");
      }
    }

    return messageId;
  }

  public String toString()
  {
    // 43 is only the starting capacity. The buffer grows for longer ids.
    StringBuffer buf = new StringBuffer(43);
    buf.append('[').append(m_objectId == null ? "null" : m_objectId.getId()).append(',').append(m_messageId == null ? "null" : m_messageId).append(']');
    return buf.toString();
  }

  /**
   * Doubles single quotes so the value can be placed in a quoted DQL literal.
   */
  public static String escapeDql(String value)
  {
    // For example, O'Brien becomes O''Brien. Null passes through unchanged.
    return value == null ? null : value.replace("'", "''");
  }

  // ///////////////////////////////////////////////////////////////////////
  // MEMBERS
  // ///////////////////////////////////////////////////////////////////////

  private IDfId m_objectId = null;
  private String m_messageId = null;
}
