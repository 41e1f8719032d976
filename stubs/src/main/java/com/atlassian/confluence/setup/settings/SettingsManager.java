// Stand-in for Confluence's SettingsManager: holds the global settings of the stand-in host.
package com.atlassian.confluence.setup.settings;

public class SettingsManager
{
    private final Settings globalSettings = new Settings();

    public Settings getGlobalSettings()
    {
        return globalSettings;
    }
}
