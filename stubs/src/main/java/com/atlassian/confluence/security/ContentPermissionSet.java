// Stand-in for Confluence's ContentPermissionSet: the View or Edit restrictions of one content item.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "CONTENT_PERM_SET")
public class ContentPermissionSet
{
    @Id
    @GeneratedValue
    private long id;
    /** "View" or "Edit". */
    private String type;
    @ManyToOne
    private ContentEntityObject owningContent;
    @OneToMany(mappedBy = "owningSet", fetch = FetchType.EAGER)
    private List<ContentPermission> contentPermissions = new ArrayList<>();

    protected ContentPermissionSet()
    {
    }

    public ContentPermissionSet(String type, ContentEntityObject owningContent)
    {
        this.type = type;
        this.owningContent = owningContent;
    }

    public long getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public ContentEntityObject getOwningContent()
    {
        return owningContent;
    }

    public List<ContentPermission> getContentPermissions()
    {
        return contentPermissions;
    }

    /** The keys of the users this restriction names (the groups it names are left out). */
    public List<UserKey> getUserKeys()
    {
        // Uses the user name as the key, whereas in Confluence a user key is a separate stored
        // identifier that can differ from the name.
        return contentPermissions.stream().filter(ContentPermission::isUserPermission)
                .map(permission -> new UserKey(permission.getUserName())).collect(Collectors.toList());
    }
}
