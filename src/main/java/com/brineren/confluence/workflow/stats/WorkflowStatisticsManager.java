package com.brineren.confluence.workflow.stats;

import com.brineren.confluence.license.WorkflowsFeatureManager;

/**
 * Facts about how the apps are used on this site, as the admin screens show them.
 */
public class WorkflowStatisticsManager {

    private final WorkflowsFeatureManager workflowsFeatureManager;

    public WorkflowStatisticsManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /**
     * The app in use, by the short name its documentation is filed under: "cdc" when only
     * Workflows Lite is there, else "cdm" (the full Workflows app).
     */
    public String getApp() {
        return !workflowsFeatureManager.isWorkflowsApp() && workflowsFeatureManager.isWorkflowsLiteApp() ? "cdc" : "cdm";
    }
}
