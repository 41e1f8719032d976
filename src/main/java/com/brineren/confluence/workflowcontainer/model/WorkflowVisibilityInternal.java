package com.brineren.confluence.workflowcontainer.model;

/**
 * Who may see a space's workflow history and reports: anyone who can view the space, or its contributors only.
 */
public enum WorkflowVisibilityInternal
{
    ANY, CONTRIBUTORS
}
