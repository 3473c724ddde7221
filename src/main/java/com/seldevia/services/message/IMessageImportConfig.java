/*
 * Carries the settings of one message import as paired setters and getters, plus a property set
 * for anything that has no setter of its own. A caller gets an instance from the messaging
 * factory, fills it and passes it with an emcmf source to an import method of the message service.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;

/**
 * Settings of a message import.
 */
public interface IMessageImportConfig
{
  public void setObjectType(String objectType);

  public String getObjectType();

  public void setAspectNames(IDfList aspectNameList);

  public IDfList getAspectNames();

  public void setArchiveMode(boolean isArchiveMode);

  public boolean isArchiveMode();

  /**
   * The attachment directory and the list of attachment paths are separate settings; the example
   * host sets only the directory and the folder path.
   */
  public void setAttachmentDirectory(String attachmentDir);

  public String getAttachmentDirectory();

  /**
   * Sets the attachment paths: IDfList pairs [name, path].
   */
  public void setAttachmentPaths(IDfList attachmentPaths);

  public IDfList getAttachmentPaths();

  public void setFolderPath(String folderSpec);

  public String getFolderPath();

  public void setAclName(String aclName);

  public String getAclName();

  public void setAclDomain(String aclDomain);

  public String getAclDomain();

  public void setOwnerName(String ownerName);

  public String getOwnerName();

  /**
   * Returns further settings of the import.
   */
  public IDfProperties getProperties();

  public boolean isMaterialize();

  public void setMaterialize(boolean materialize);
}
