/*
 * Serves GET /usage/spaces as JSON. It first checks the caller with the validator injected under
 * the name adminPermissionValidator, then turns each report row from the usage service into a flat
 * DTO. A failed check ends the request with 403 and the exception's message as plain text, before
 * the service is called.
 */
package com.brineren.confluence.cloud.migration.rest;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.cloud.migration.rest.model.WorkflowsUsageReportDTO;
import com.brineren.confluence.cloud.migration.service.WorkflowsUsageReportService;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.DefaultWorkflowService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Where workflows are used, for application administrators: one row per workflow of each space with workflow content.
 */
@Path("/usage")
@Produces(MediaType.APPLICATION_JSON)
public class WorkflowsUsageResource {
    private final WorkflowsUsageReportService workflowsUsageReportService;
    private final PermissionValidator permissionValidator;

    public WorkflowsUsageResource(WorkflowsUsageReportService workflowsUsageReportService,
                                  @Qualifier("adminPermissionValidator") PermissionValidator permissionValidator) {
        this.workflowsUsageReportService = workflowsUsageReportService;
        this.permissionValidator = permissionValidator;
    }

    @GET
    @Path("/spaces")
    public Response getSpacesReport() {
        try {
            permissionValidator.validate(Collections.emptyList());
        } catch (ApplicationPermissionException e) {
            // Only ApplicationPermissionException becomes a 403; any other exception from the
            // validator propagates unchanged.
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
        // Space name and key come from the row's space, and the name from its workflow. The id is
        // a handle built from the workflow's type and the workflow itself, while the row's own
        // type (page, space, global...) is passed separately. An empty service result gives 200
        // with an empty array.
        List<WorkflowsUsageReportDTO> rows = workflowsUsageReportService.getSpacesReport().stream()
                .map(report -> WorkflowsUsageReportDTO.builder()
                        .spaceName(report.getSpace().getSpaceName())
                        .spaceKey(report.getSpace().getSpaceKey())
                        .workflowName(report.getWorkflow().getName())
                        .workflowId(DefaultWorkflowService.createHandle(report.getWorkflow().getType(), report.getWorkflow()))
                        .type(report.getType())
                        .cloudCompatible(report.isCloudCompatible())
                        .build())
                .collect(Collectors.toList());
        return Response.ok(rows).build();
    }
}
