package com.seldevia.services.message.impl;

import com.seldevia.fc.common.DfProperties;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.services.message.IMessageImportConfig;

/**
 * DESCRIPTION: An implementation of IMessageImportConfig that stores and
 * provides configuration settings for importing a message object into a
 * repository.
 */
public class MessageImportConfig implements IMessageImportConfig
{
  // ///////////////////////////////////////////////////////////////////
  // PROTECTED INTERFACE
  // ///////////////////////////////////////////////////////////////////

  protected MessageImportConfig()
  {
    // Every new configuration starts in archive mode unless setArchiveMode(false) is called.
    m_isArchiveMode = true;

    return;
  }

  /**
   * Sets the type to be used when creating the message object.
   */
  public void setObjectType(String objectType)
  {
    m_objectType = objectType;
  }

  /**
   * Retrieves the type to use when creating the message object.
   */
  public String getObjectType()
  {
    return m_objectType;
  }

  /**
   * Sets the list of aspect type names to be assigned to the message object.
   */
  public void setAspectNames(IDfList aspectNameList)
  {
    // The list is kept by reference. Later changes made by the caller show up in this
    // configuration.
    m_aspectNames = aspectNameList;
  }

  /**
   * Gets the list of aspect type names to be attached to the message object.
   */
  public IDfList getAspectNames()
  {
    return m_aspectNames;
  }

  /**
   * Sets the operational mode of an import operation.
   */
  public void setArchiveMode(boolean isArchiveMode)
  {
    m_isArchiveMode = isArchiveMode;
  }

  /**
   * Retrieves the operational mode of an import operation (see
   * <code>setArchiveMode</code>).
   */
  public boolean isArchiveMode()
  {
    return m_isArchiveMode;
  }

  /**
   * Sets the full directory path pointing to the location where the source list
   * of attachment return paths are anchored.
   */
  public void setAttachmentDirectory(String attachmentDir)
  {
    m_attachmentDir = attachmentDir;
  }

  /**
   * Retrieves the full directory path pointing to the location where the source
   * list of attachment return paths are anchored.
   */
  public String getAttachmentDirectory()
  {
    return m_attachmentDir;
  }

  /**
   * Sets the list of attachment paths on disc that should be imported into the
   * message object as attachments.
   */
  public void setAttachmentPaths(IDfList attachmentPaths)
  {
    // The list is kept by reference, not copied.
    m_attachmentPaths = attachmentPaths;
  }

  /**
   * Retrieves the list of attachment paths on disc that should be imported into
   * the message object as attachments.
   */
  public IDfList getAttachmentPaths()
  {
    return m_attachmentPaths;
  }

  /**
   * Sets the name of the cabinet or folder that the message object will be
   * linked into.
   */
  public void setFolderPath(String folderSpec)
  {
    m_folderPath = folderSpec;
  }

  /**
   * Retrieves the name of the cabinet or folder that the message object will be
   * linked into.
   */
  public String getFolderPath()
  {
    return m_folderPath;
  }

  /**
   * Sets the user defined ACL name.
   */
  public void setAclName(String aclName)
  {
    m_aclName = aclName;
  }

  /**
   * Gets the user defined ACL name.
   */
  public String getAclName()
  {
    return m_aclName;
  }

  /**
   * Sets the user defined ACL domain.
   */
  public void setAclDomain(String aclDomain)
  {
    m_aclDomain = aclDomain;
  }

  /**
   * Gets the user defined ACL domain.
   */
  public String getAclDomain()
  {
    return m_aclDomain;
  }

  /**
   * Sets the user defined owner name.
   */
  public void setOwnerName(String ownerName)
  {
    m_ownerName = ownerName;
  }

  /**
   * Gets the user defined owner name.
   */
  public String getOwnerName()
  {
    return m_ownerName;
  }

  /**
   * Returns the IDfProperties object held by this configuration.
   */
  public IDfProperties getProperties()
  {
    // This returns the same held object each time. Changes made through it alter this
    // configuration.
    return m_properties;
  }

  public boolean isMaterialize()
  {
    return m_materialize;
  }

  public void setMaterialize(boolean materialize)
  {
    m_materialize = materialize;
  }

  // ///////////////////////////////////////////////////////////////////
  // MEMBERS
  // ///////////////////////////////////////////////////////////////////

  private String m_aclDomain = null;
  /**
   * All the string and list settings stay null until set. Readers must treat null as not given.
   */
  private String m_aclName = null;
  private String m_ownerName = null;
  private IDfList m_aspectNames = null;
  private String m_attachmentDir = null;
  private IDfList m_attachmentPaths = null;
  private String m_folderPath = null;
  private String m_objectType = null;
  private boolean m_isArchiveMode = true;
  /**
   * Materialize is off unless setMaterialize(true) is called.
   */
  private boolean m_materialize = false;

  /**
   * Created once per configuration and never replaced.
   */
  private IDfProperties m_properties = new DfProperties();

}
