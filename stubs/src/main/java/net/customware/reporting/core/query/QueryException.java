// Stand-in for the reporting plug-in's QueryException: a query could not find its items.
package net.customware.reporting.core.query;

public class QueryException extends Exception
{
    public QueryException(String message)
    {
        super(message);
    }

    public QueryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
