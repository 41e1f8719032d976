// Stand-in for the Cloud Migration Assistant's app API: a space a transfer moves, by its key.
package com.atlassian.migration.app;

public class ConfluenceSpaceContainerV1
{
    private final String key;

    public ConfluenceSpaceContainerV1(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
