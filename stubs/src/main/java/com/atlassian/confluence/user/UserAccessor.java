// Stand-in for Confluence's UserAccessor: the users of the seed data, with their passwords.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class UserAccessor
{
    private final Map<String, ConfluenceUser> users = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();

    /** Used by the stand-in host to load the seed data. */
    public void addUser(ConfluenceUser user, String password)
    {
        users.put(user.getName(), user);
        passwords.put(user.getName(), password);
    }

    public ConfluenceUser getUserByName(String name)
    {
        return name == null ? null : users.get(name);
    }

    public ConfluenceUser getUserByKey(UserKey key)
    {
        return key == null ? null : getUserByName(key.getStringValue());
    }

    public boolean authenticate(String name, String password)
    {
        return name != null && password != null && Objects.equals(passwords.get(name), password);
    }
}
