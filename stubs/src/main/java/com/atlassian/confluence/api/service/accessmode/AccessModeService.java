// Stand-in for Confluence's AccessModeService: whether the site is read-only (the stand-in host starts read-write); an exempted callback runs either way.
package com.atlassian.confluence.api.service.accessmode;

import java.util.concurrent.Callable;

public class AccessModeService
{
    private volatile boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled()
    {
        return readOnly;
    }

    /** The administrator's switch of the read-only mode. */
    public void setReadOnlyAccessModeEnabled(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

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
