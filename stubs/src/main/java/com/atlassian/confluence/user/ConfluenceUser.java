// Stand-in for Confluence's user model: a user of the seed data, known by name; the name is also the user's key.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.Objects;

public class ConfluenceUser
{
    private final String name;

    public ConfluenceUser(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public UserKey getKey()
    {
        return new UserKey(name);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ConfluenceUser && Objects.equals(name, ((ConfluenceUser) other).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
