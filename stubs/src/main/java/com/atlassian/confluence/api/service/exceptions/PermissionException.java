// Stand-in for Confluence's content REST API PermissionException: the signed-in user may not do this.
package com.atlassian.confluence.api.service.exceptions;

public class PermissionException extends RuntimeException
{
    public PermissionException(String message)
    {
        super(message);
    }
}
