// Stand-in for the Page Properties plug-in's API: one value cell of a page properties table, in storage format.
package com.atlassian.confluence.plugins.pageproperties.api.model;

public class PageProperty
{
    private final String detailStorageFormat;

    public PageProperty(String detailStorageFormat)
    {
        this.detailStorageFormat = detailStorageFormat;
    }

    public String getDetailStorageFormat()
    {
        return detailStorageFormat;
    }
}
