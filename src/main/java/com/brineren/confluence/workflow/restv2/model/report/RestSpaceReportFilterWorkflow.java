package com.brineren.confluence.workflow.restv2.model.report;

import java.util.List;

/**
 * A workflow the space report can be filtered by: its name and its states' names.
 */
public class RestSpaceReportFilterWorkflow
{
    public String name;
    public List<String> states;
}
