package com.brineren.confluence.util;

import com.atlassian.sal.api.component.ComponentLocator;

/**
 * Looks up services that other plug-ins offer on the host.
 */
public final class OsgiUtils
{
    private OsgiUtils()
    {
    }

    /** The host's service of that type, or null while no enabled plug-in offers one. */
    public static <T> T getService(Class<T> type)
    {
        try
        {
            return ComponentLocator.getComponent(type);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
}
