package com.brineren.confluence.workflowreports.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a page's activity report leaves out. All false and no limit gives the whole history: one entry per state,
 * newest first, at most {@code maxEntries} of them (only the current one with {@code currentStateOnly}).
 */
@Data
@AllArgsConstructor
public class ActivityReportOptions {
    private boolean currentStateOnly;
    /** No rows for the page's versions (creation and modifications). */
    private boolean hideModifications;
    /** No page tasks. */
    private boolean hideTasks;
    /** No approvals: neither decisions nor assignments nor due dates of approvals. */
    private boolean hideApprovals;
    /** No due date changes of states, approvals or tasks. */
    private boolean hideDueDates;
    /** No assignments or unassignments of approvals or tasks. */
    private boolean hideAssignments;
    private int maxEntries;
}
