// Stand-in for Confluence's Attachment: a file attached to a content item (its data is kept by the AttachmentManager).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * Holds an attachment's name, type, size and comment, all fixed at construction, plus its creator,
 * dates and container, which are set afterwards.
 */
public class Attachment
{
    private final String fileName;
    private final String contentType;
    private final long fileSize;
    private final String comment;
    private ConfluenceUser creator;
    private Date creationDate;
    private Date lastModificationDate;
    private ContentEntityObject container;

    public Attachment(String fileName, String contentType, long fileSize, String comment)
    {
        this.fileName = fileName;
        this.contentType = contentType;
        this.fileSize = fileSize;
        this.comment = comment;
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    public void setCreator(ConfluenceUser creator)
    {
        this.creator = creator;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public void setLastModificationDate(Date lastModificationDate)
    {
        this.lastModificationDate = lastModificationDate;
    }

    public ContentEntityObject getContainer()
    {
        return container;
    }

    public void setContainer(ContentEntityObject container)
    {
        this.container = container;
    }
}
