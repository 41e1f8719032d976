package com.brineren.confluence.workflow.analytics.catalog;

import com.brineren.confluence.workflow.ApprovalManager;

/**
 * Keys of the analytics entries kept in the app's Bandana context.
 */
public final class BandanaKeysCatalog {
    /** The id (as text) of the content last approved or rejected. */
    public static final String LATEST_CONTENT_APPROVED_OR_REJECTED_KEY = ApprovalManager.LATEST_CONTENT_APPROVED_OR_REJECTED_KEY;
    /** When (epoch milliseconds) content was last approved or rejected. */
    public static final String LATEST_APPROVED_OR_REJECTED_KEY = ApprovalManager.LATEST_APPROVED_OR_REJECTED_KEY;

    private BandanaKeysCatalog() {
    }
}
