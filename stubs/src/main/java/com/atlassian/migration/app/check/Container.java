// Stand-in for the Cloud Migration Assistant's pre-migration check API: a container of the plan (for a space: its key).
package com.atlassian.migration.app.check;

public class Container
{
    private final String id;

    public Container(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
