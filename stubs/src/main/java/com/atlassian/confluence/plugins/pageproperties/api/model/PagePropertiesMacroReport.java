// Stand-in for the Page Properties plug-in's API: the page properties macros of a page, in body order.
package com.atlassian.confluence.plugins.pageproperties.api.model;

import java.util.List;

public class PagePropertiesMacroReport
{
    private final List<PagePropertiesMacroInstance> allMacroInstances;

    public PagePropertiesMacroReport(List<PagePropertiesMacroInstance> allMacroInstances)
    {
        this.allMacroInstances = allMacroInstances;
    }

    public List<PagePropertiesMacroInstance> getAllMacroInstances()
    {
        return allMacroInstances;
    }
}
