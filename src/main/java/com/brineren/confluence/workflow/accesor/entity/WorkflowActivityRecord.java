package com.brineren.confluence.workflow.accesor.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A space with workflow history and how many of its pages and blog posts have it.
 */
@Data
@AllArgsConstructor
public class WorkflowActivityRecord {
    private Long spaceId;
    private String spaceKey;
    private Long numPages;
}
