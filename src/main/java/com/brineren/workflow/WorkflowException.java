package com.brineren.workflow;

/**
 * A workflow operation that cannot be done, with a message that tells why.
 */
public class WorkflowException extends Exception
{
    public WorkflowException(String message)
    {
        super(message);
    }
}
