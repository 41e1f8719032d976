// Stand-in for Confluence's AccessModeService: the stand-in host is never read-only, so an exempted callback just runs.
package com.atlassian.confluence.api.service.accessmode;

import java.util.concurrent.Callable;

public class AccessModeService
{
    /** Runs the callback as allowed even in read-only mode; what it throws comes back unchecked. */
    public <T> T withReadOnlyAccessExemption(Callable<T> callback)
    {
        try
        {
            return callback.call();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
