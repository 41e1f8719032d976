// Stand-in for the Universal Plugin Manager's licence server: it never has a licence for the plug-in.
package com.atlassian.upm.api.license;

import java.util.Optional;

public class PluginLicenseManager
{
    public Optional<PluginLicense> getLicense()
    {
        return Optional.empty();
    }
}
