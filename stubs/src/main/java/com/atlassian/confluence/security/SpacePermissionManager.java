// Stand-in for Confluence's SpacePermissionManager: space permissions granted to users and groups by the seed data.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpacePermissionManager
{
    /** By space key, then permission type (VIEWSPACE, EDITSPACE, SETSPACEPERMISSIONS, ...): user and group names. */
    private final Map<String, Map<String, Set<String>>> grants = new ConcurrentHashMap<>();
    private final GroupManager groupManager;

    public SpacePermissionManager(GroupManager groupManager)
    {
        this.groupManager = groupManager;
    }

    /** Used by the stand-in host to load the seed data. */
    public void grant(String spaceKey, String permissionType, String userOrGroupName)
    {
        grants.computeIfAbsent(spaceKey, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(permissionType, type -> ConcurrentHashMap.newKeySet()).add(userOrGroupName);
    }

    /** Administrators of the application hold every space permission; others need a grant to them or one of their groups. */
    public boolean hasPermission(String permissionType, Space space, ConfluenceUser user)
    {
        if (user == null || space == null)
            return false;
        if (groupManager.hasMembership(new Group(PermissionManager.ADMINISTRATORS), user))
            return true;
        Set<String> names = grants.getOrDefault(space.getKey(), Map.of()).getOrDefault(permissionType, Set.of());
        return names.stream().anyMatch(name -> name.equals(user.getName()) || groupManager.hasMembership(new Group(name), user));
    }
}
