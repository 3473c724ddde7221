/*
 * Declares the operations a mail message handler carries out against a message archive: importing
 * and exporting message data, adding embedded messages and external files to an archive, creating
 * an attachments folder, and the closing freeze and save steps. Repository calls report failure as
 * DfException, while the import and export entry points can also raise MessageArchiveException.
 * MailMessageHandlerForArchiving is one implementation, and it hands most of these calls to the
 * archive object itself.
 */
package com.seldevia.services.message.impl;

import com.seldevia.fc.client.IDfSession;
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

public interface IMailMessageHandler {
	
	public IMessageArchiveData doExportMessage(IMessageArchive messageArchive, IMessageExportConfig exportConfig) throws MessageArchiveException ;
	
	/**
	 * The archiving implementation ignores every argument after sysobjectId and returns the id
	 * that appendPart gives back.
	 */
	public IDfId addEmbeddedMessageAttachment(IMessageArchive messageArchive, IDfId sysobjectId, String versionString, boolean asNode, boolean deepCopy, int copyChild) throws DfException ;
	
	public IDfId createAttachmentsFolder(IMessageArchive messageArchive, IMessageArchiveData messageArchiveData, IMessageImportConfig importConfig) throws DfException ;

	public IMessageIdentities doImportMessage(IMessageArchive messageArchive, IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig) throws MessageArchiveException  ;

	public IDfId importMailMessage(IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig) throws DfException, MessageArchiveException  ;
	
	public String exportMailMessage(IMessageIdentities messageIdentities, IMessageExportConfig exportConfig) throws DfException, MessageArchiveException;
	
	public IDfId importAllMailMessages(IDfSession session, IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig) throws DfException, MessageArchiveException  ;
	
	public void addExternalAttachment(IMessageArchive messageArchive, String fileLoc, String formatName, String pageModifier,String attachmentName, String attachmentType) throws DfException  ;
	
	public void preImport(IDfSession session, IMessageArchiveDataForImport messageArchiveData, IMessageImportConfig importConfig) throws DfException;

	/**
	 * The archiving implementation does nothing when the archive is null.
	 */
	public void freeze(IMessageArchive messageArchive) throws DfException  ;

	public void save(IMessageArchiveInternal messageArchive)throws DfException;
}
