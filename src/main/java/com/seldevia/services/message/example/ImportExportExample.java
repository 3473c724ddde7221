package com.seldevia.services.message.example;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.services.message.IMessageExportConfig;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessagingFactory;
import com.seldevia.services.message.impl.MessageService;

/**
 * Does the host's part of loading the message service: makes a session manager for a repository
 * (setting repository.&lt;name&gt;.url, in memory by default), imports an emcmf file into a folder
 * and exports it again with its transient data.
 *
 * Arguments: repository emcmfFile folderPath attachmentDirectory outputDirectory
 */
public class ImportExportExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: ImportExportExample repository emcmfFile folderPath attachmentDirectory outputDirectory");
            System.exit(2);
        }
        IDfSessionManager sessionManager = new DfClient().newSessionManager();
        MessageService service = new MessageService(sessionManager, args[0]);
        IMessagingFactory factory = service.getMessagingFactory();

        IMessageImportConfig importConfig = factory.createMessageImportConfig();
        importConfig.setFolderPath(args[2]);
        importConfig.setAttachmentDirectory(args[3]);
        IMessageIdentities identities = service.importMessageFile(args[1], importConfig);
        System.out.println("imported: " + identities);

        IMessageExportConfig exportConfig = factory.createMessageExportConfig();
        exportConfig.setOutputDirectory(args[4]);
        IDfProperties properties = exportConfig.getProperties();
        properties.put("include_mmd", Boolean.TRUE);
        properties.put("include_rmd", Boolean.TRUE);
        properties.put("include_art", Boolean.TRUE);
        System.out.println("exported: " + service.exportMessageFile(identities, exportConfig));
    }
}
