package com.seldevia.services.message;

import com.seldevia.fc.common.IDfProperties;

/**
 * Settings of a message export.
 */
public interface IMessageExportConfig
{
  public void setOutputDirectory(String dir);

  public String getOutputDirectory();

  /**
   * Returns further settings of the export.
   */
  public IDfProperties getProperties();
}
