// Stand-in for Confluence's AccessModeService: whether the site is read-only; the stand-in host starts read-write.
package com.atlassian.confluence.api.service.accessmode;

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
}
