// Stand-in for the Atlassian plug-in framework: an installed plug-in of the seed data.
package com.atlassian.plugin;

/**
 * A settable class here, whereas in the plug-in framework Plugin is an interface.
 */
public class Plugin
{
    private final String key;
    private final String name;
    private final String version;
    private volatile PluginState pluginState;

    public Plugin(String key, String name, String version, PluginState pluginState)
    {
        this.key = key;
        this.name = name;
        this.version = version;
        this.pluginState = pluginState;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public PluginState getPluginState()
    {
        return pluginState;
    }

    public void setPluginState(PluginState pluginState)
    {
        this.pluginState = pluginState;
    }
}
