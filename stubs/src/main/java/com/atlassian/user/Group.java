// Stand-in for Atlassian User's Group: a group of the seed data, known by name.
package com.atlassian.user;

public class Group
{
    private final String name;

    public Group(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
