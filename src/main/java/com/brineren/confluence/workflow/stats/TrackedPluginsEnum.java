package com.brineren.confluence.workflow.stats;

/**
 * Other vendors' plug-ins the app works with, by plug-in key.
 */
public enum TrackedPluginsEnum
{
    SCROLL_PDF("com.k15t.scroll.scroll-pdf");

    private final String key;

    TrackedPluginsEnum(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
