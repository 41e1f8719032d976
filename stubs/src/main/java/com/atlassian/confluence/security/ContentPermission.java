// Stand-in for Confluence's ContentPermission: one user or group named in a content restriction.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "CONTENT_PERM")
public class ContentPermission
{
    @Id
    @GeneratedValue
    private long id;
    private String type;
    @ManyToOne
    private ContentPermissionSet owningSet;
    private String userName;
    private String groupName;

    protected ContentPermission()
    {
    }

    public ContentPermission(ContentPermissionSet owningSet, String userName, String groupName)
    {
        this.owningSet = owningSet;
        this.type = owningSet.getType();
        this.userName = userName;
        this.groupName = groupName;
    }

    public String getType()
    {
        return type;
    }

    public String getUserName()
    {
        return userName;
    }

    /** The user this permission names, or null for a group permission. */
    public ConfluenceUser getUserSubject()
    {
        // Builds a new user from the stored name without looking it up, whereas Confluence returns
        // the user entity it stored.
        return userName == null ? null : new ConfluenceUser(userName);
    }

    public String getGroupName()
    {
        return groupName;
    }

    public boolean isUserPermission()
    {
        return userName != null;
    }

    public boolean isGroupPermission()
    {
        return groupName != null;
    }
}
