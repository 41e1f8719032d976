package com.brineren.confluence.workflow;

/**
 * A workflow operation that fails because of the user it is done for (unknown or not allowed).
 */
public class WorkflowUserException extends WorkflowException
{
    public WorkflowUserException(String message)
    {
        super(message);
    }
}
