// Stand-in for Crowd's ApplicationPermissionException: an operation the application may not perform.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception
{
    public ApplicationPermissionException(String message)
    {
        super(message);
    }
}
