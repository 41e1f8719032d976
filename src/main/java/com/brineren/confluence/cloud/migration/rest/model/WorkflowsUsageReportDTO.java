/*
 * Holds one row of a workflow usage report: the space, the workflow and its type, and whether the
 * workflow is cloud compatible.
 */
package com.brineren.confluence.cloud.migration.rest.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Lombok generates the accessors, the builder and both constructors. Jackson reads the private
 * fields directly because field visibility is ANY.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class WorkflowsUsageReportDTO {

    private String spaceName;
    private String spaceKey;
    private String workflowName;
    private String workflowId;
    private String type;
    private boolean cloudCompatible;
}
