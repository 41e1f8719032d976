// Stand-in for Confluence's long-running task manager: the id a started task is known by.
package com.atlassian.confluence.util.longrunning;

import java.util.UUID;

/**
 * Wraps a string id; new ids are random UUIDs, and two ids are equal when their strings are.
 */
public final class LongRunningTaskId
{
    private final String id;

    private LongRunningTaskId(String id)
    {
        this.id = id;
    }

    static LongRunningTaskId newId()
    {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    public static LongRunningTaskId valueOf(String id)
    {
        return new LongRunningTaskId(id);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof LongRunningTaskId && id.equals(((LongRunningTaskId) other).id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
