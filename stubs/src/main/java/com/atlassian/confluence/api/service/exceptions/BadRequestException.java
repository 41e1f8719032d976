// Stand-in for Confluence's content REST API BadRequestException: a request the service refuses.
package com.atlassian.confluence.api.service.exceptions;

public class BadRequestException extends RuntimeException
{
    public BadRequestException(String message)
    {
        super(message);
    }
}
