package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.PageState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The activity of a page while it was in one state: an entry for the state itself, then one per approval and per task
 * of the state.
 */
@Data
@AllArgsConstructor
public class ActivityReportEntry {
    private PageState pageState;
    private List<ActivityEntry> activityEntries;
}
