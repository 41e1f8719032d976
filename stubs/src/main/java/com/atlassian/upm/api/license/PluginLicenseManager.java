// Stand-in for the Universal Plugin Manager's licence server: it never has a licence for the plug-in.
package com.atlassian.upm.api.license;

import java.io.InputStream;
import java.util.Optional;
import javax.xml.parsers.DocumentBuilderFactory;

public class PluginLicenseManager
{
    public Optional<PluginLicense> getLicense()
    {
        return Optional.empty();
    }

    /** The key of the plug-in, as its atlassian-plugin.xml declares it. */
    public String getPluginKey()
    {
        try (InputStream descriptor = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml"))
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement().getAttribute("key");
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No plug-in descriptor", e);
        }
    }
}
