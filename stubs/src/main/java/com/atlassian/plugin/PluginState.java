// Stand-in for the Atlassian plug-in framework: the state of an installed plug-in.
package com.atlassian.plugin;

public enum PluginState
{
    ENABLED, DISABLED
}
