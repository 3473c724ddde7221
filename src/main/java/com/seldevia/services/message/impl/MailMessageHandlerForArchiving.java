/*
 * Archiving handler that forwards each operation to the archive object itself: import and export
 * go to the archive's own doImportMessage and doExportMessage, external files become renditions,
 * and embedded messages become parts. It casts the archive to IDfSysObject or
 * IMessageArchiveInternal, so callers must pass archives that implement those types, or a
 * ClassCastException follows. The session manager and target repository are only passed on to the
 * base class.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.message.IMessageArchive;
import com.seldevia.services.message.IMessageArchiveData;
import com.seldevia.services.message.IMessageArchiveDataForImport;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.MessageArchiveException;
import com.seldevia.services.message.internal.IMessageArchiveInternal;

public class MailMessageHandlerForArchiving extends MailMessageHandlerBase {
	@Override
	public void save(IMessageArchiveInternal messageArchive)
		throws DfException
	{
		messageArchive.save();
	}

	public MailMessageHandlerForArchiving(IDfSessionManager dfSessionManager, String targetDocbase) {
		super(dfSessionManager,targetDocbase);
	}

	@Override
	public void freeze(IMessageArchive messageArchive) throws DfException {
		
		// A null archive is skipped instead of failing, so freeze can be called when no archive
		// exists.
		if(null != messageArchive)
		{
			((IDfSysObject)messageArchive).freeze(false);
		}
	}

	@Override
	public void addExternalAttachment(IMessageArchive messageArchive, String fileLoc, String formatName, String pageModifier,
			String attachmentName, String attachmentType) throws DfException {
		((IMessageArchiveInternal)messageArchive).setFileAsRendition(fileLoc, formatName,pageModifier, attachmentName, attachmentType);
		
		
	}
	@Override
	public IMessageIdentities doImportMessage(IMessageArchive messageArchive,
			IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig)
			throws MessageArchiveException {
		return messageArchive.doImportMessage(messageArchiveData, importConfig);
	}

	@Override
	public IMessageArchiveData doExportMessage(IMessageArchive messageArchive,
			IMessageExportConfig exportConfig) throws MessageArchiveException {
		return messageArchive.doExportMessage(exportConfig);
	}

	/**
	 * versionString, asNode, deepCopy and copyChild are not used; the part is always appended with
	 * null, false, false and 0.
	 */
	@Override
	public IDfId addEmbeddedMessageAttachment(IMessageArchive messageArchive,
			IDfId sysobjectId, String versionString, boolean asNode,
			boolean deepCopy, int copyChild) throws DfException {
		// sysobjectId points to an EMBEDDED MESSAGE. Hence just return the child
		// returned appendPart
		return ((IDfSysObject)messageArchive).appendPart(sysobjectId,null, false, false, 0);
	}
}
