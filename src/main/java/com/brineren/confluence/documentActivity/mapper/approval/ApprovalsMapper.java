/*
 * Turns one approval check on a page state into a list of activities. Each approver produces one
 * approved or rejected activity, and each assignee-history entry that names an assignee produces
 * one assigned or unassigned activity. Content comes from ContentMapper's buildContent twice:
 * first at the approval check's version for the approver activities, then at the state's version
 * for the assignment activities. Four per-kind mappers are created once in the constructor, all
 * sharing the same ActorUtils, and are reused on every call.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps {@link ApprovalCheck} objects to the {@link Activity} domain model
 */
public class ApprovalsMapper extends ContentMapper {

    private static final Logger log = LoggerFactory.getLogger(ApprovalsMapper.class);

    private final ApprovalApprovedMapper approvalApprovedMapper;
    private final ApprovalAssignedMapper approvalAssignedMapper;
    private final ApprovalRejectedMapper approvalRejectedMapper;
    private final ApprovalUnassignedMapper approvalUnassignedMapper;

    public ApprovalsMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager);
        this.approvalApprovedMapper = new ApprovalApprovedMapper(actorUtils);
        this.approvalAssignedMapper = new ApprovalAssignedMapper(actorUtils);
        this.approvalRejectedMapper = new ApprovalRejectedMapper(actorUtils);
        this.approvalUnassignedMapper = new ApprovalUnassignedMapper(actorUtils);
    }

    /**
     * Output order is fixed: all approver activities in approver order, then assignment activities
     * in history order. Example: two approvers, the first approved and the second not, plus a
     * history of an ASSIGNMENT with an assignee and an UNASSIGNMENT without one, gives approved,
     * rejected, assigned.
     */
    public List<Activity> buildApprovalActivities(PageState state, ApprovalCheck approvalCheck) throws Exception {
        List<Activity> activities = new ArrayList<Activity>();

        // add individual approvals
        AbstractPage content = buildContent(state.getPage(), approvalCheck.getVersion());

        List<Approver> approvers = Arrays.asList(approvalCheck.getApprovers());
        if (!approvers.isEmpty()) {
            for (Approver approver : approvers) {
                // The only test is isApproved, so any approver for whom it is false is mapped as a
                // rejection.
                if (approver.isApproved())
                    activities.add(approvalApprovedMapper.buildActivity(content, state, approvalCheck, approver));
                else
                    activities.add(approvalRejectedMapper.buildActivity(content, state, approvalCheck, approver));
            }
        }

        // Add assignment activities
        content = buildContent(state.getPage(), state.getVersion());

        // Assignment activities are built against the content at the state's version, not the
        // approval check's version. A null or empty history adds nothing, and entries of any other
        // type or without an assignee are skipped.
        List<ApprovalCheck.AssigneeHistory> assignments = approvalCheck.getAssigneeHistory();
        if (assignments != null && !assignments.isEmpty()) {
            for (ApprovalCheck.AssigneeHistory assignment : assignments) {
                if (ApprovalCheck.AssigneeHistoryType.ASSIGNMENT.equals(assignment.getType())) {
                    if (assignment.getAssignee() != null) {
                        activities.add(approvalAssignedMapper.buildActivity(content, state, approvalCheck, assignment));
                    }
                }
                else if (ApprovalCheck.AssigneeHistoryType.UNASSIGNMENT.equals(assignment.getType())) {
                    if (assignment.getAssignee() != null) {
                        // Unlike the other three mappers, the unassigned mapper takes the approval
                        // check before the state.
                        activities.add(approvalUnassignedMapper.buildActivity(content, approvalCheck, state, assignment));
                    }
                }
            }
        }

        return activities;
    }

}
