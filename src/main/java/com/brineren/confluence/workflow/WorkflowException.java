package com.brineren.confluence.workflow;

/**
 * A workflow operation of the plug-in that cannot be done on this wiki (missing workflow, space or resource).
 */
public class WorkflowException extends com.brineren.workflow.WorkflowException
{
    public WorkflowException(String message)
    {
        super(message);
    }
}
