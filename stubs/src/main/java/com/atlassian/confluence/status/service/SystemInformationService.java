// Stand-in for Confluence's SystemInformationService: facts about the running server; the support entitlement number is the Bandana setting confluence.sen of the global context "_GLOBAL".
package com.atlassian.confluence.status.service;

import com.atlassian.bandana.BandanaManager;

public class SystemInformationService
{
    private final BandanaManager bandanaManager;

    public SystemInformationService(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    public ConfluenceInfo getConfluenceInfo()
    {
        return new ConfluenceInfo((String) bandanaManager.getValue(() -> "_GLOBAL", "confluence.sen"));
    }

    /** The server's licence facts. */
    public static class ConfluenceInfo
    {
        private final String supportEntitlementNumber;

        ConfluenceInfo(String supportEntitlementNumber)
        {
            this.supportEntitlementNumber = supportEntitlementNumber;
        }

        public String getSupportEntitlementNumber()
        {
            return supportEntitlementNumber;
        }
    }
}
