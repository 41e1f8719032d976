package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;

import java.util.List;

/**
 * Reports where workflows are used and whether they can move to Cloud.
 */
public interface WorkflowsUsageReportService {
    /** One row per workflow of each space where workflows are used. */
    List<WorkflowsUsageReport> getSpacesReport();

    List<WorkflowsUsageReport> getPagesReport();
}
