// Stand-in for the Page Properties plug-in's API: one page properties macro of a page, its rows by key.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.Map;

public class PagePropertiesMacroInstance
{
    private final Map<String, PageProperty> pagePropertyReportRow;

    public PagePropertiesMacroInstance(Map<String, PageProperty> pagePropertyReportRow)
    {
        this.pagePropertyReportRow = pagePropertyReportRow;
    }

    public Map<String, PageProperty> getPagePropertyReportRow()
    {
        return pagePropertyReportRow;
    }
}
