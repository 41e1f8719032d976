// Stand-in for Confluence's global settings: the address the stand-in host serves at.
package com.atlassian.confluence.setup.settings;

public class Settings
{
    private String baseUrl;

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}
