// Stand-in for Atlassian User's GroupManager: the groups of the seed data and their members.
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupManager
{
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    /** Used by the stand-in host to load the seed data. */
    public void addMembership(String groupName, String userName)
    {
        members.computeIfAbsent(groupName, name -> ConcurrentHashMap.newKeySet());
        if (userName != null)
            members.get(groupName).add(userName);
    }

    /** The group of that name, or null when there is none. */
    public Group getGroup(String groupName) throws EntityException
    {
        return groupName != null && members.containsKey(groupName) ? new Group(groupName) : null;
    }

    /** The names of the group's members, sorted. */
    public List<String> getMemberNames(Group group) throws EntityException
    {
        if (group == null || !members.containsKey(group.getName()))
            throw new EntityException("There is no group " + (group == null ? null : group.getName()));
        return members.get(group.getName()).stream().sorted().toList();
    }

    /** Used by the stand-in host to tell group names from user names in the seed data. */
    public boolean hasGroup(String groupName)
    {
        return members.containsKey(groupName);
    }

    public boolean hasMembership(Group group, ConfluenceUser user)
    {
        return group != null && user != null && members.getOrDefault(group.getName(), Set.of()).contains(user.getName());
    }
}
