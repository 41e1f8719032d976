// Stand-in for Confluence's PermissionManager: any signed-in user may use the application, members of confluence-administrators
// administer it; spaces follow the seed grants, pages their space and their View/Edit restrictions.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.util.Map;

public class PermissionManager
{
    public static final Object TARGET_APPLICATION = "application";
    static final String ADMINISTRATORS = "confluence-administrators";
    private static final Map<Permission, String> SPACE_PERMISSIONS =
            Map.of(Permission.VIEW, "VIEWSPACE", Permission.EDIT, "EDITSPACE", Permission.ADMINISTER, "SETSPACEPERMISSIONS");

    private final GroupManager groupManager;
    private final SpacePermissionManager spacePermissionManager;

    public PermissionManager(GroupManager groupManager, SpacePermissionManager spacePermissionManager)
    {
        this.groupManager = groupManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target)
    {
        // An anonymous (null) user is always refused here, whereas Confluence can grant anonymous
        // users access when the site or a space allows it.
        if (user == null)
            return false;
        if (target == TARGET_APPLICATION)
            return permission == Permission.VIEW || isConfluenceAdministrator(user);
        if (target instanceof Space)
            return spacePermissionManager.hasPermission(SPACE_PERMISSIONS.get(permission), (Space) target, user);
        if (target instanceof ContentEntityObject)
        {
            ContentEntityObject content = ((ContentEntityObject) target).getLatestVersion();
            if (!spacePermissionManager.hasPermission(SPACE_PERMISSIONS.get(permission), content.getSpace(), user))
                return false;
            if (!allows(content.getContentPermissionSet("View"), user)
                    || content.getAncestors().stream().anyMatch(ancestor -> !allows(ancestor.getContentPermissionSet("View"), user)))
                return false;
            return permission != Permission.EDIT || allows(content.getContentPermissionSet("Edit"), user);
        }
        return false;
    }

    public boolean isConfluenceAdministrator(ConfluenceUser user)
    {
        return user != null && groupManager.hasMembership(new Group(ADMINISTRATORS), user);
    }

    /** No restriction allows everyone; a restriction allows the users and groups it names. */
    private boolean allows(ContentPermissionSet restriction, ConfluenceUser user)
    {
        return restriction == null || restriction.getContentPermissions().stream().anyMatch(permission ->
                user.getName().equals(permission.getUserName())
                        || (permission.getGroupName() != null && groupManager.hasMembership(new Group(permission.getGroupName()), user)));
    }
}
