/*
 * Wraps one Confluence page or blog post so a workflow report can list it; the page is fixed at
 * construction.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * One page of a workflow report.
 */
public class WorkflowReportEntry
{
    private final AbstractPage page;

    public WorkflowReportEntry(AbstractPage page)
    {
        this.page = page;
    }

    public AbstractPage getPage()
    {
        return page;
    }
}
