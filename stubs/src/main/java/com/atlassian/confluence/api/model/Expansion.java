// Stand-in for Confluence's content REST API Expansion: a part of the content to fetch with it (the stand-in services fetch ids only).
package com.atlassian.confluence.api.model;

public class Expansion
{
    private final String propertyName;

    public Expansion(String propertyName)
    {
        this.propertyName = propertyName;
    }
}
