package com.brineren.confluence.workflow.analytics.usecases.appsusagesharing;

import com.brineren.confluence.workflow.analytics.DispatcherAnalyticsManager;
import com.brineren.confluence.workflow.analytics.catalog.BandanaKeysCatalog;

import org.json.JSONObject;

/**
 * The app usage an administrator shares on demand: the usage figures as a JSON object.
 */
public class AppUsageShareOnDemandGenerationUseCase {
    private final DispatcherAnalyticsManager dispatcherAnalyticsManager;

    public AppUsageShareOnDemandGenerationUseCase(DispatcherAnalyticsManager dispatcherAnalyticsManager) {
        this.dispatcherAnalyticsManager = dispatcherAnalyticsManager;
    }

    /** Active and total pages and spaces, when content was last approved or rejected (epoch ms, 0 when never) and when this was made. */
    public String generateAppUsage() {
        Long latestApproval = dispatcherAnalyticsManager.getTimestampAnalyticsEntry(BandanaKeysCatalog.LATEST_APPROVED_OR_REJECTED_KEY);
        return new JSONObject()
                .put("activePages", dispatcherAnalyticsManager.getActivePages())
                .put("totalPages", dispatcherAnalyticsManager.getTotalPages())
                .put("activeSpaces", dispatcherAnalyticsManager.getActiveSpaces())
                .put("totalSpaces", dispatcherAnalyticsManager.getTotalSpaces())
                .put("latestApprovedOrRejected", latestApproval == null ? 0 : latestApproval)
                .put("generated", System.currentTimeMillis())
                .toString();
    }
}
