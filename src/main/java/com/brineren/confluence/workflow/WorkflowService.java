package com.brineren.confluence.workflow;

import java.util.List;

/**
 * The workflows of a space, named by handle (see DefaultWorkflowService.createHandle).
 */
public interface WorkflowService
{
    /** The space's workflows, in the order they were added. */
    List<com.brineren.workflow.model.Workflow> getWorkflows(String spaceKey);

    /** Copies the global template of that handle into the space, active or not, with its parameters. */
    void copyWorkflowToSpace(String spaceKey, String templateHandle, boolean activate) throws WorkflowException;

    void deleteWorkflow(String spaceKey, String workflowHandle);

    void activateWorkflow(String spaceKey, String workflowHandle) throws WorkflowException;

    void deactivateWorkflow(String spaceKey, String workflowHandle);
}
