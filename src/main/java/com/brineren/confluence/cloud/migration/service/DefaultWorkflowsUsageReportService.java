/*
 * Builds the workflow usage report for the spaces that the usage accessor lists as having
 * workflows. For each such space it loads that space's workflows. Each workflow becomes a
 * WorkflowsUsageReport with a readable type name and a cloud compatibility flag, and the rows are
 * appended in space order. Compatibility is decided by converting the workflow to JSON, running it
 * through the cloud translator and checking that the translator produced no messages.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.accessor.WorkflowsUsageAccessor;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;
import com.brineren.confluence.cloud.migration.service.model.WorkflowsUsageReport;
import com.brineren.confluence.translator.application.ServerWorkflowCommand;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.WorkflowTranslator;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class DefaultWorkflowsUsageReportService implements WorkflowsUsageReportService {

    private final WorkflowsUsageAccessor workflowsUsageAccessor;
    private final WorkflowService workflowService;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final WorkflowTranslator workflowTranslator;

    public DefaultWorkflowsUsageReportService(final WorkflowsUsageAccessor workflowsUsageAccessor, final WorkflowService workflowService,
            final WorkflowMarkupManager workflowMarkupManager, final WorkflowTranslator workflowTranslator) {
        this.workflowsUsageAccessor = workflowsUsageAccessor;
        this.workflowService = workflowService;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowTranslator = workflowTranslator;
    }

    @Override
    public List<WorkflowsUsageReport> getSpacesReport() {
        List<WorkflowsUsageReport> workflowsUsageReports = new ArrayList<>();
        final List<WorkflowsUsageSpace> spacesWithWorkflows = workflowsUsageAccessor.getWorkflowsUsageBySpaces();

        for(final WorkflowsUsageSpace spaceData : spacesWithWorkflows) {
            // Workflows are fetched again by space key. The accessor's space data decides which
            // spaces to visit and is copied into each row.
            final List<com.brineren.workflow.model.Workflow> workflowsInSpace = workflowService.getWorkflows(spaceData.getSpaceKey());

            // A space whose lookup returns no workflows adds no rows at all.
            if(workflowsInSpace.isEmpty()) {
                continue;
            }
            workflowsUsageReports.addAll(workflowsInSpace.stream().map(spaceWorkflow -> {
                // Each entry is cast to the plugin's Workflow type, whose getType and markup
                // conversion are used below.
                final Workflow workflow = (Workflow) spaceWorkflow;
                return WorkflowsUsageReport.builder()
                        .space(spaceData)
                        .workflow(workflow)
                        .type(parseWorkflowType(workflow.getType()))
                        .isCloudCompatible(validateCloudCompatibility(workflow))
                        .build();
            }).collect(Collectors.toList()));
        }
        return workflowsUsageReports;
    }

    @Override
    public List<WorkflowsUsageReport> getPagesReport() {
        return null;
    }
    
    private boolean validateCloudCompatibility(Workflow workflow) {
        final String jsonWorkflowString = workflowMarkupManager.convertToJson(workflow);
        // The markup's JSON text is parsed back into a Map, the form that ServerWorkflowCommand
        // takes.
        final CloudTranslation cloudTranslation = workflowTranslator.handle(ServerWorkflowCommand.builder()
                .workflow(new JSONObject(jsonWorkflowString).toMap())
                .build());

        // A null or empty message list gives true, and any message at all marks the workflow as
        // not cloud compatible.
        return Objects.isNull(cloudTranslation.getMessages()) ||  cloudTranslation.getMessages().isEmpty();
    }

    private String parseWorkflowType(Workflow.WorkflowType workflowType) {
        // PAGE and SPACE map to lowercase names and LINKED_SPACE is reported as "global". Any
        // other value falls back to its enum toString.
        switch (workflowType) {
            case PAGE:
                return "page";
            case SPACE:
                return "space";
            case LINKED_SPACE:
                return "global";
            default:
                return workflowType.toString();
        }
    }
}
