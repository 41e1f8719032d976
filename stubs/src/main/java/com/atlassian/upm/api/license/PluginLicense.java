// Stand-in for the Universal Plugin Manager's licence API: an installed licence of the plug-in.
package com.atlassian.upm.api.license;

public interface PluginLicense
{
    boolean isValid();
}
