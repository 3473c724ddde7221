package com.seldevia.services.message.impl;

import com.seldevia.fc.common.DfProperties;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.services.message.IMessageExportConfig;

/**
 * DESCRIPTION: Implementation of IMessageExportConfig that stores and provides
 * configuration settings for exporting a message object from a repository.
 */
public class MessageExportConfig implements IMessageExportConfig
{
  // ///////////////////////////////////////////////////////////////////////
  // PROTECTED INTERFACE
  // ///////////////////////////////////////////////////////////////////////

  protected MessageExportConfig()
  {
    return;
  }

  /**
   * Sets the output directory.
   */
  public void setOutputDirectory(String dir)
  {
    m_outputDir = dir;
  }

  /**
   * Retrieves the output directory, defaulting to the system temporary
   * directory when none is set.
   */
  public String getOutputDirectory()
  {
    // The default is written back to the field on first read, so later calls return that same
    // directory. Setting null restores the default on the next read.
    if (m_outputDir == null)
    {
      m_outputDir = System.getProperty("java.io.tmpdir");
    }

    return m_outputDir;
  }

  /**
   * Returns the IDfProperties object held by this configuration.
   */
  public IDfProperties getProperties()
  {
    return m_properties;
  }

  // ///////////////////////////////////////////////////////////////////////
  // MEMBERS
  // ///////////////////////////////////////////////////////////////////////

  private IDfProperties m_properties = new DfProperties();
  /**
   * Null until set or until getOutputDirectory first reads it.
   */
  private String m_outputDir;
}
