// Stand-in for Atlassian User's EntityException: a user or group lookup failed.
package com.atlassian.user;

public class EntityException extends Exception
{
    public EntityException(String message)
    {
        super(message);
    }
}
