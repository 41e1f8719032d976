package com.brineren.confluence.workflow.accesor.entity;

import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A space whose workflow activity is not yet attached as CSV files to its pages, with the status of its attach task.
 */
@Data
@AllArgsConstructor
public class ContentActivityCSVWorkflowRecord {
    private String spaceKey;
    private String spaceName;
    private AttachActivityTaskStatus status;
}
