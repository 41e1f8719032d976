package com.brineren.confluence.workflowreports.model;

import java.util.List;

/**
 * What a workflow report lists: pages of these spaces, in an active workflow of that name (any when null), in one of
 * these states (any when empty), at most maxEntries of them.
 */
public class WorkflowReportOptions
{
    private final List<String> spaceKeys;
    private final String workflow;
    private final List<String> states;
    private final Integer maxEntries;

    public WorkflowReportOptions(List<String> spaceKeys, String workflow, List<String> states, Integer maxEntries)
    {
        this.spaceKeys = spaceKeys;
        this.workflow = workflow;
        this.states = states;
        this.maxEntries = maxEntries;
    }

    public List<String> getSpaceKeys()
    {
        return spaceKeys;
    }

    public String getWorkflow()
    {
        return workflow;
    }

    public List<String> getStates()
    {
        return states;
    }

    public Integer getMaxEntries()
    {
        return maxEntries;
    }
}
