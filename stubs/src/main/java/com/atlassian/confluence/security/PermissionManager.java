// Stand-in for Confluence's PermissionManager: any signed-in user may use the application, members of confluence-administrators administer it.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;

public class PermissionManager
{
    public static final Object TARGET_APPLICATION = "application";
    private static final String ADMINISTRATORS = "confluence-administrators";

    private final GroupManager groupManager;

    public PermissionManager(GroupManager groupManager)
    {
        this.groupManager = groupManager;
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target)
    {
        if (user == null || target != TARGET_APPLICATION)
            return false;
        try
        {
            return permission == Permission.VIEW || groupManager.hasMembership(groupManager.getGroup(ADMINISTRATORS), user);
        }
        catch (EntityException e)
        {
            return false;
        }
    }
}
