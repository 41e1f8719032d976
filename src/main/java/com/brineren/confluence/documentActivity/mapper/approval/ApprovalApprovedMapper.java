/*
 * Builds an approval activity from one approver's decision on an approval check. The approval
 * details and target come from the base mapper, and this class adds the approver's comment and
 * signature data. The subtype is kept in a field, so ApprovalRejectedMapper reuses the whole build
 * under APPROVAL_REJECTED.
 */
package com.brineren.confluence.documentActivity.mapper.approval;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps an approver's approval of an approval check to an {@link Activity}.
 */
public class ApprovalApprovedMapper extends GenericEventActivityMapper {

    /**
     * Set once at construction, and the only part of the built activity that differs between
     * approvals and rejections.
     */
    private final ActionType.Subtype subtype;

    public ApprovalApprovedMapper(ActorUtils actorUtils) {
        this(actorUtils, ActionType.Subtype.APPROVAL_APPROVED);
    }

    /**
     * Protected, so only subclasses or this package pick another subtype; the public constructor
     * always gives APPROVAL_APPROVED.
     */
    protected ApprovalApprovedMapper(ActorUtils actorUtils, ActionType.Subtype subtype) {
        super(actorUtils);
        this.subtype = subtype;
    }

    /**
     * By the approver at the decision's date, with the state's and the approval's names, the role (null when none),
     * the comment when not blank, and how the decision was signed.
     */
    public Activity buildActivity(AbstractPage content, PageState state, ApprovalCheck approvalCheck, Approver approver) {
        ActionDetails details = buildApprovalActionDetails(state, approvalCheck, approver.getRole());
        // A null, empty or whitespace-only comment adds no comment detail, so readers of the
        // details must treat it as optional.
        if (StringUtils.isNotBlank(approver.getComment())) {
            details.addDetail(ActionDetail.Type.APPROVAL_COMMENT, approver.getComment());
        }
        // Unlike the comment, the signature type and mode are added with no blank check.
        details.addDetail(ActionDetail.Type.APPROVAL_SIGNATURE_TYPE, approver.getSignatureType());
        details.addDetail(ActionDetail.Type.APPROVAL_SIGNATURE_MODE, approver.getSignatureMode());
        Action action = new Action(new ActionType(ActionType.Type.APPROVAL, subtype), actorUtils.buildActor(approver.getUsername()), details);
        // The activity time is the decision's date in epoch milliseconds, not the time of mapping,
        // so the approver's date must be non-null.
        return new Activity(buildTarget(content), approver.getDate().getTime(), action);
    }
}
