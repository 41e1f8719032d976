// Stand-in for the Atlassian WebResourceManager (plain stand-in): the stand-in host serves no scripts or styles, so nothing is added to a page.
package com.atlassian.plugin.webresource;

public class WebResourceManager
{
    public void requireResource(String moduleCompleteKey)
    {
    }
}
