package com.brineren.confluence.workflow.accesor.entity;

import lombok.Builder;
import lombok.Data;

/**
 * Content in a workflow state that is restricted: one user or group of one of its restrictions (permission type
 * "View" or "Edit"), or, for a restriction inherited from an ancestor, none.
 */
@Data
@Builder
public class ContentRestrictionWorkflowRecord {
    private Long contentId;
    private String title;
    private String spaceKey;
    private String state;
    private String permissionType;
    private String username;
    private String groupName;
    private boolean inheritedRestrictions;
}
