// Stand-in for Confluence's AttachmentManager: keeps an attachment's data as the file <attachments dir>/<content id>/<file name>; the directory is the system property attachments.dir (default target/attachments).
package com.atlassian.confluence.pages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class AttachmentManager
{
    /** Stores the attachment's data; the previous version is not kept here. */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException
    {
        Path folder = Path.of(System.getProperty("attachments.dir", "target/attachments"), attachment.getContainer().getIdAsString());
        Files.createDirectories(folder);
        long size = Files.copy(data, folder.resolve(attachment.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        if (size != attachment.getFileSize())
            throw new IOException(attachment.getFileName() + ": " + size + " bytes stored, " + attachment.getFileSize() + " declared");
    }
}
