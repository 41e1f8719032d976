// Stand-in for Confluence's content model: a content item of the stand-in store (title, space, body, version, status, authors, ancestors, restrictions).
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "CONTENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CONTENTTYPE")
public class ContentEntityObject implements EntityObject
{
    /** Given by the seed data, so requests can name content by a known id. */
    @Id
    private long id;
    private String title;
    @ManyToOne(fetch = FetchType.EAGER)
    private Space space;
    private String contentStatus = "current";
    private int version = 1;
    /** The current content this is an old version of; null for current content. */
    @ManyToOne(fetch = FetchType.EAGER)
    private ContentEntityObject originalVersion;
    private String creatorName;
    private String lastModifierName;
    private Date creationDate;
    private Date lastModificationDate;
    @Lob
    @Column(name = "BODY")
    private String body;
    @Enumerated(EnumType.STRING)
    private BodyType bodyType = BodyType.XHTML;
    /** Nearest first is not promised: root first, as the host keeps them. */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "CONFANCESTORS")
    @OrderColumn
    private List<ContentEntityObject> ancestors = new ArrayList<>();
    @OneToMany(mappedBy = "owningContent", fetch = FetchType.EAGER)
    private List<ContentPermissionSet> permissionSets = new ArrayList<>();
    /**
     * Attachments live only on this instance and are gone when the item is loaded again, whereas
     * Confluence stores them with the content.
     */
    @Transient
    private final List<Attachment> attachments = new ArrayList<>();

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public ContentId getContentId()
    {
        return ContentId.of(id);
    }

    public String getIdAsString()
    {
        return String.valueOf(id);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Space getSpace()
    {
        return space;
    }

    public void setSpace(Space space)
    {
        this.space = space;
    }

    public String getSpaceKey()
    {
        return space == null ? null : space.getKey();
    }

    public String getContentStatus()
    {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus)
    {
        this.contentStatus = contentStatus;
    }

    public boolean isCurrent()
    {
        return originalVersion == null && "current".equals(contentStatus);
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public ContentEntityObject getOriginalVersion()
    {
        return originalVersion;
    }

    public void setOriginalVersion(ContentEntityObject originalVersion)
    {
        this.originalVersion = originalVersion;
    }

    /** The current content of this item: itself, or the item it is an old version of. */
    public ContentEntityObject getLatestVersion()
    {
        return originalVersion == null ? this : originalVersion;
    }

    public ConfluenceUser getCreator()
    {
        // A new ConfluenceUser is built from the stored name on each call, so two calls never give
        // the same instance, unlike Confluence, which keeps the user object itself.
        return creatorName == null ? null : new ConfluenceUser(creatorName);
    }

    public void setCreatorName(String creatorName)
    {
        this.creatorName = creatorName;
    }

    public ConfluenceUser getLastModifier()
    {
        return lastModifierName == null ? null : new ConfluenceUser(lastModifierName);
    }

    public void setLastModifierName(String lastModifierName)
    {
        this.lastModifierName = lastModifierName;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate()
    {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate)
    {
        this.lastModificationDate = lastModificationDate;
    }

    public BodyContent getBodyContent()
    {
        return body == null ? null : new BodyContent(body, bodyType);
    }

    public void setBodyContent(BodyContent bodyContent)
    {
        this.body = bodyContent == null ? null : bodyContent.getBody();
        this.bodyType = bodyContent == null ? BodyType.XHTML : bodyContent.getBodyType();
    }

    public String getBodyAsString()
    {
        return body == null ? "" : body;
    }

    public List<ContentEntityObject> getAncestors()
    {
        return ancestors;
    }

    /** The restrictions of this item, of the given type ("View" or "Edit"), or null when it has none. */
    public ContentPermissionSet getContentPermissionSet(String type)
    {
        return permissionSets.stream().filter(set -> set.getType().equals(type)).findFirst().orElse(null);
    }

    public List<ContentPermissionSet> getPermissionSets()
    {
        return permissionSets;
    }

    /** Adds an attachment stored by the AttachmentManager to those of this item. */
    public void addAttachment(Attachment attachment)
    {
        attachments.add(attachment);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + id + " " + title + " v" + version + "]";
    }
}
