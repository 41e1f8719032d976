package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Records approvers' decisions in the page's workflow history.
 */
public class ApprovalManager
{
    /** Bandana keys (app context) of the content last approved or rejected (its id, as text) and of when (epoch millis). */
    public static final String LATEST_CONTENT_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics.latest-content-approved-or-rejected";
    public static final String LATEST_APPROVED_OR_REJECTED_KEY = "com.brineren.workflow.analytics.latest-approved-or-rejected";

    private final StateAccessor stateAccessor;
    private final BandanaManager bandanaManager;

    public ApprovalManager(StateAccessor stateAccessor, BandanaManager bandanaManager)
    {
        this.stateAccessor = stateAccessor;
        this.bandanaManager = bandanaManager;
    }

    /**
     * Records the user's decision, with its comment, on the named approval of the page's current state (on its first
     * approval when no name is given), in place of the user's earlier decision there. With trackUsage the page and the
     * time are kept as the latest decision for the usage screen. The other flags (a decision signed with credentials,
     * made on another user's behalf, or an administrator's override) are not set by any caller of this build.
     */
    public void approvePage(AbstractPage page, String approvalName, boolean approved, String comment, ConfluenceUser user,
                            boolean trackUsage, boolean signed, boolean onBehalf, boolean override) throws WorkflowException
    {
        List<PageState> states = stateAccessor.getStates(page);
        if (states.isEmpty())
            throw new WorkflowException("Page " + page.getTitle() + " is in no workflow state");
        PageState current = states.get(states.size() - 1);
        ApprovalCheck approval = approvalName == null ? current.getApprovals().stream().findFirst().orElse(null)
                : current.getApproval(approvalName);
        if (approval == null)
            throw new WorkflowException("State " + current.getName() + " has no approval" + (approvalName == null ? "" : " " + approvalName));
        List<Approver> approvers = new ArrayList<>(Arrays.asList(approval.getApprovers()));
        approvers.removeIf(approver -> approver.getUsername().equals(user.getName()));
        Date now = new Date();
        approvers.add(new Approver(user.getName(), approved, now, comment, null, null, null));
        approval.setApprovers(approvers.toArray(new Approver[0]));
        stateAccessor.saveStates(page, states);
        if (trackUsage)
        {
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, LATEST_CONTENT_APPROVED_OR_REJECTED_KEY, page.getIdAsString());
            bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, LATEST_APPROVED_OR_REJECTED_KEY, now.getTime());
        }
    }
}
