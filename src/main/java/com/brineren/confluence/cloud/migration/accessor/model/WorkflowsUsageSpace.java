package com.brineren.confluence.cloud.migration.accessor.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A space where workflows are used.
 */
@Data
@AllArgsConstructor
public class WorkflowsUsageSpace {
    private String spaceName;
    private String spaceKey;
}
