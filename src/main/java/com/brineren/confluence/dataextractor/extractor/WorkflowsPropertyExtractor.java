/*
 * Turns a page's stored states into the model behind the workflows content properties, and writes
 * models as JSON. The last stored state is the current one. The workflow definition is looked up
 * once, ad hoc first, and is passed to each static helper that reads state definitions. Every
 * approval check of every state is rated by one rule, then filed by status, while approver sets
 * are built from assignment histories and decisions. Without a workflow, no state counts as final
 * and each approval needs one approver.
 */
package com.brineren.confluence.dataextractor.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel.Approval;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel.WorkflowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.version.GlobalContentPropertyModelVersion;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.Workflow;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Builds the workflows content properties of a page from its stored workflow history, with the approval minimums and
 * final states of the page's own (ad hoc) workflow, or else of the active space workflow that has its current state.
 */
public class WorkflowsPropertyExtractor {
    /**
     * Written into the workflows model version property, separate from the global model version
     * that covers all the properties.
     */
    public static final int WORKFLOWS_MODEL_VERSION = 1;

    /**
     * Shared by all instances: dates are written as text rather than epoch numbers, and null
     * fields are left out, so a page without an assignee or due date gets no such key.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false)
            .setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

    private final StateAccessor stateAccessor;
    private final WorkflowService workflowService;
    private final AdhocWorkflowManager adhocWorkflowManager;

    public WorkflowsPropertyExtractor(StateAccessor stateAccessor, WorkflowService workflowService, AdhocWorkflowManager adhocWorkflowManager) {
        this.stateAccessor = stateAccessor;
        this.workflowService = workflowService;
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    /** Null when the page has no workflow history. */
    public FullWorklfowsContentPropertyModel getFullWorkflowsContentPropertyModel(AbstractPage page, boolean isActionRequest) {
        // The list order matters: its last entry is the current state and the earlier entries are
        // the history.
        List<PageState> states = stateAccessor.getStates(page);
        if (states.isEmpty()) {
            return null;
        }
        PageState current = states.get(states.size() - 1);
        Workflow workflow = adhocWorkflowManager.getWorkflow(page);
        if (workflow == null) {
            // Used only when the page has no ad hoc workflow; the first matching workflow in the
            // order the service returns them wins. No match leaves workflow null, which makes
            // every state non-final and every approval minimum 1.
            workflow = workflowService.getWorkflows(page.getSpaceKey()).stream()
                    .filter(candidate -> candidate.isActive() && candidate.getState(current.getName()) != null)
                    .findFirst().orElse(null);
        }

        FullWorklfowsContentPropertyModel model = new FullWorklfowsContentPropertyModel();
        WorkflowsContentPropertyModel workflowsModel = new WorkflowsContentPropertyModel();
        workflowsModel.workflow = workflow == null ? null : workflow.getName();
        workflowsModel.state = current.getName();
        workflowsModel.finalState = isFinal(workflow, current);
        workflowsModel.version = current.getVersion();
        workflowsModel.performer = current.getPerformer();
        workflowsModel.date = current.getDate();
        workflowsModel.assignee = current.getLastAssignment() == null ? null : current.getLastAssignment().getAssignee();
        // The due date is the last entry of the due-date history; an empty history gives none.
        workflowsModel.dueDate = current.getDueDateHistory().isEmpty() ? null
                : current.getDueDateHistory().get(current.getDueDateHistory().size() - 1).getDueDate();
        workflowsModel.actionRequest = isActionRequest;
        model.workflowsContentPropertyModel = workflowsModel;

        Set<String> pendingApprovers = new LinkedHashSet<>();
        Set<String> finishedApprovers = new LinkedHashSet<>();
        // Every check of every state goes into approvals, but only checks of the current state can
        // be pending; undecided ones from earlier states become incomplete and land in no status
        // list, while a check rejected in an old state still counts in rejectedApprovals.
        for (PageState state : states) {
            for (ApprovalCheck check : state.getApprovals()) {
                Approval approval = approval(workflow, state, check, state == current);
                model.approvals.approvals.add(approval);
                if ("approved".equals(approval.status)) {
                    model.approvedApprovals.approvals.add(approval);
                } else if ("rejected".equals(approval.status)) {
                    model.rejectedApprovals.approvals.add(approval);
                } else if ("pending".equals(approval.status)) {
                    model.pendingApprovals.approvals.add(approval);
                    // Only pending checks add assignees, so only current-state assignments feed
                    // pendingApprovers.
                    pendingApprovers.addAll(assignees(check));
                }
                // Decisions of earlier states are not counted here, so an approver who decided
                // only in a past state can still be pending.
                if (state == current) {
                    finishedApprovers.addAll(approval.approvedBy);
                    finishedApprovers.addAll(approval.rejectedBy);
                }
            }
        }
        // An assignee who already approved or rejected in the current state is dropped, e.g.
        // assignees {u1, u2} where u2 approved leave pending [u1] and finished [u2].
        pendingApprovers.removeAll(finishedApprovers);
        model.pendingApprovers.approvers.addAll(pendingApprovers);
        model.finishedApprovers.approvers.addAll(finishedApprovers);
        model.lastFinalVersionApprovers.approvers.addAll(lastFinalVersionApprovers(workflow, states));
        return model;
    }

    public String serialize(Object model) {
        try {
            // Jackson's checked IOException comes out as an IllegalStateException that carries it
            // as cause.
            return JSON.writeValueAsString(model);
        } catch (IOException e) {
            throw new IllegalStateException("A workflows content property cannot be written as JSON", e);
        }
    }

    public String getCurrentWorkflowsModelVersionJson() {
        // Built by concatenation rather than through the mapper, e.g. {"version":1} for the
        // current constant.
        return "{\"version\":" + WORKFLOWS_MODEL_VERSION + "}";
    }

    public String getCurrentGlobalModelVersionJson() {
        return "{\"version\":" + GlobalContentPropertyModelVersion.CONTENT_PROPERTY_MODEL_VERSION + "}";
    }

    /**
     * Rejected once an approver rejected, approved once as many approved as the workflow's minimum (1 without a
     * workflow), else pending in the current state and incomplete in an earlier one.
     */
    private static Approval approval(Workflow workflow, PageState state, ApprovalCheck check, boolean current) {
        Approval approval = new Approval();
        approval.name = check.getName();
        approval.state = state.getName();
        approval.version = check.getVersion();
        // Every approver entry is a decision: one that is not approved counts as a rejection, and
        // a single rejection makes the whole approval rejected below.
        for (Approver approver : check.getApprovers()) {
            (approver.isApproved() ? approval.approvedBy : approval.rejectedBy).add(approver.getUsername());
        }
        State definition = workflow == null ? null : workflow.getState(state.getName());
        com.brineren.workflow.model.Approval approvalDefinition = definition == null ? null : definition.getApproval(check.getName());
        // A state or approval that the workflow does not define also falls back to a minimum of 1.
        int minimum = approvalDefinition == null ? 1 : approvalDefinition.getMinimum();
        // Rejection wins over the minimum: 3 approvals and 1 rejection with a minimum of 2 give
        // rejected; 1 approval with a minimum of 2 gives pending in the current state and
        // incomplete in an earlier one.
        if (!approval.rejectedBy.isEmpty()) {
            approval.status = "rejected";
        } else if (approval.approvedBy.size() >= minimum) {
            approval.status = "approved";
        } else {
            approval.status = current ? "pending" : "incomplete";
        }
        return approval;
    }

    /** The users assigned to the approval and not unassigned since, in the order they were assigned. */
    private static Set<String> assignees(ApprovalCheck check) {
        Set<String> assignees = new LinkedHashSet<>();
        // The history is replayed in order, so an assignment after an unassignment adds the user
        // back at the end: assign u1, assign u2, unassign u1, assign u1 gives [u2, u1].
        for (ApprovalCheck.AssigneeHistory entry : check.getAssigneeHistory()) {
            if (entry.getType() == ApprovalCheck.AssigneeHistoryType.UNASSIGNMENT) {
                assignees.remove(entry.getAssignee());
            } else {
                assignees.add(entry.getAssignee());
            }
        }
        return assignees;
    }

    /** Who approved, in the states before the latest final one, the approved approvals of the page version it stands for. */
    private static Set<String> lastFinalVersionApprovers(Workflow workflow, List<PageState> states) {
        Set<String> approvers = new LinkedHashSet<>();
        int last = states.size() - 1;
        // Walks back to the latest final state, which may be the current one; with none, last ends
        // at -1, the loop below does not run and the set is empty.
        while (last >= 0 && !isFinal(workflow, states.get(last))) {
            last--;
        }
        // Only states strictly before the final one are scanned, and each check is rated as not
        // current, so undecided ones count as incomplete and are skipped; only checks on the same
        // page version as the final state count.
        for (int i = 0; i < last; i++) {
            for (ApprovalCheck check : states.get(i).getApprovals()) {
                Approval approval = approval(workflow, states.get(i), check, false);
                if (check.getVersion() == states.get(last).getVersion() && "approved".equals(approval.status)) {
                    approvers.addAll(approval.approvedBy);
                }
            }
        }
        return approvers;
    }

    /**
     * False without a workflow, or when the workflow has no state of that name.
     */
    private static boolean isFinal(Workflow workflow, PageState state) {
        State definition = workflow == null ? null : workflow.getState(state.getName());
        return definition != null && definition.isFinal();
    }
}
