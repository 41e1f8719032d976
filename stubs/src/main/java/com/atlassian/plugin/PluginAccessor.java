// Stand-in for the Atlassian plug-in framework's PluginAccessor: the plug-ins installed on the stand-in host (seed data).
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor
{
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Used by the stand-in host to load the seed data. */
    public void addPlugin(Plugin plugin)
    {
        plugins.put(plugin.getKey(), plugin);
    }

    /** The installed plug-in of that key, or null. */
    public Plugin getPlugin(String key)
    {
        return key == null ? null : plugins.get(key);
    }

    public boolean isPluginEnabled(String key)
    {
        Plugin plugin = getPlugin(key);
        return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
    }
}
