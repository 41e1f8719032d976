// Stand-in for the query language's InvalidDynamicFieldQueryException: a CQL query names a field the search does not know.
package com.atlassian.querylang.exceptions;

public class InvalidDynamicFieldQueryException extends RuntimeException
{
    public InvalidDynamicFieldQueryException(String message)
    {
        super(message);
    }
}
