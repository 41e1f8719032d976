package com.brineren.confluence.cloud.migration.service.model;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.workflow.Workflow;

import lombok.Builder;
import lombok.Data;

/**
 * A workflow of a space: its type ("page", "space", "global"...) and whether its Cloud translation needs no changes.
 */
@Data
@Builder
public class WorkflowsUsageReport {
    private WorkflowsUsageSpace space;
    private Workflow workflow;
    private String type;
    private boolean isCloudCompatible;
}
