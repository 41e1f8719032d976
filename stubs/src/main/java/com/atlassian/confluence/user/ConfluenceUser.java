// Stand-in for Confluence's user model: a user of the seed data, known by name.
package com.atlassian.confluence.user;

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
}
