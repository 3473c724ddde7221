package com.seldevia.services.message;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.IDfId;

/**
 * The identities of a message archive object: message id and object id.
 */
public interface IMessageIdentities
{
  public String getMessageId();

  public IDfId getObjectId();

  /**
   * @deprecated Use resolveIdentities() instead.
   */
  public void resolve(IDfSession session) throws MessageArchiveException;

  /**
   * Resolves the missing identity using the supplied session.
   */
  public void resolveIdentities(IDfSession session) throws MessageArchiveException;
}
