/*
 * Provides the data a workflow admin view reads through getters: the license message, page and
 * space analytics counts, the title and time of the latest approval or rejection, and the app
 * usage report as indented JSON. Every collaborator arrives through a setter, and each getter
 * dereferences its collaborator directly. Callers therefore need all four setters run before any
 * getter is used. Missing or empty analytics values come back as empty strings rather than null.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;
import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.AppUsageShareOnDemandGenerationUseCase;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractWorkflowDataAction extends ConfluenceActionSupport {

    private AdhocWorkflowsLicenseManager licenseManager;

    private DispatcherAnalyticsManager dispatcherAnalyticsManager;

    private PageManager pageManager;

    private AppUsageShareOnDemandGenerationUseCase appUsageShareOnDemandGenerationUseCase;

    /**
     * Minute precision, four-digit year first, 24-hour clock.
     */
    private static final String RECENT_APPROVAL_DATE_FORMAT = "yyyy-MM-dd HH:mm";


    public String getWorkflowLicenseMessageHtml() {
        return this.licenseManager.getLicenseStatus().getMessageHtml();
    }

    // Analytics section

    public long getActivePages() {
        return this.dispatcherAnalyticsManager.getActivePages();
    }

    public long getTotalPages() {
        return this.dispatcherAnalyticsManager.getTotalPages();
    }

    public long getActiveSpaces() {
        return this.dispatcherAnalyticsManager.getActiveSpaces();
    }

    public long getTotalSpaces() {
        return this.dispatcherAnalyticsManager.getTotalSpaces();
    }


    /**
     * The analytics entry holds the content id as a string, parsed with Long.valueOf; a
     * non-numeric value throws NumberFormatException. An id whose page no longer exists gives an
     * empty title.
     */
    public String getRecentApprovalContent() {
        String contentId = (String) this.dispatcherAnalyticsManager.getAnalyticsEntry(BandanaKeysCatalog.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY);
        if (contentId != null) {
            Page page = this.pageManager.getPage(Long.valueOf(contentId));
            return page != null ? page.getTitle() : "";
        }
        return "";
    }

    public String getRecentApprovalDate() {
        Long timestamp = this.dispatcherAnalyticsManager.getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        // A zero timestamp is treated like a missing one, so an unset entry never shows as the
        // epoch.
        if (timestamp == null || timestamp == 0) {
            return "";
        }

        // Formatted in the JVM's default time zone.
        return DateFormatUtils.format(timestamp, RECENT_APPROVAL_DATE_FORMAT);

    }

    public String getAppUsageData() {
        String appUsageData = this.appUsageShareOnDemandGenerationUseCase.generateAppUsage();

        if( appUsageData != null ) {

            // toString(4) indents nested members by four spaces per level. The text must be a JSON
            // object, or the JSONObject constructor throws.
            return new JSONObject(appUsageData).toString(4);

        } else {

            return "";

        }
    }

    /**
     * The qualifier selects the bean named adhocWorkflowsLicenseManager when several license
     * managers could be injected.
     */
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setDispatcherAnalyticsManager(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setAppUsageShareOnDemandGenerationUseCase(AppUsageShareOnDemandGenerationUseCase appUsageShareOnDemandGenerationUseCase) {
        this.appUsageShareOnDemandGenerationUseCase = appUsageShareOnDemandGenerationUseCase;
    }
}
