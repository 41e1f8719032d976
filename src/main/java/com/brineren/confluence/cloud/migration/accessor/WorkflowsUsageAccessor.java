package com.brineren.confluence.cloud.migration.accessor;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;

/**
 * The spaces where workflows are used.
 */
public interface WorkflowsUsageAccessor {
    /** Each space with content that has a workflow history. */
    List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces();
}
