package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What happened to one thing of a state, oldest first: the state itself (no approval check and no page task), one of
 * its approval checks, or one of its page tasks. The activity users are the users it concerns: the assignees of the
 * state or task, the approvers of the approval.
 */
@Data
@AllArgsConstructor
public class ActivityEntry {
    private PageState pageState;
    private ApprovalCheck approvalCheck;
    private PageTask pageTask;
    private List<Activity> activities;
    private List<String> activityUsers;
}
