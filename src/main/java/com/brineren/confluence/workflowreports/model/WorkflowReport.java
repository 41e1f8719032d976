/*
 * Holds the pages a report found; the constructor keeps the given list itself, so the caller and
 * the report share it.
 */
package com.brineren.confluence.workflowreports.model;

import java.util.List;

/**
 * The pages a workflow report found.
 */
public class WorkflowReport
{
    private final List<WorkflowReportEntry> entries;

    public WorkflowReport(List<WorkflowReportEntry> entries)
    {
        this.entries = entries;
    }

    public List<WorkflowReportEntry> getEntries()
    {
        return entries;
    }
}
