package com.brineren.confluence.license;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Tells whether the app holds a valid licence from the licence server, and the message the admin
 * screens show about it.
 */
public class AdhocWorkflowsLicenseManager
{
    public enum LicenseStatus
    {
        LICENSED(null),
        UNLICENSED("com.brineren.workflow.license.missing");

        private final String messageKey;

        LicenseStatus(String messageKey)
        {
            this.messageKey = messageKey;
        }

        /**
         * Empty for a valid licence.
         */
        public String getMessageHtml()
        {
            return messageKey == null ? "" : ConfluenceActionSupport.getTextStatic(messageKey);
        }
    }

    private final PluginLicenseManager pluginLicenseManager;

    public AdhocWorkflowsLicenseManager(PluginLicenseManager pluginLicenseManager)
    {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * A missing licence and an invalid one are both UNLICENSED.
     */
    public LicenseStatus getLicenseStatus()
    {
        return pluginLicenseManager.getLicense().filter(PluginLicense::isValid).isPresent()
                ? LicenseStatus.LICENSED
                : LicenseStatus.UNLICENSED;
    }
}
