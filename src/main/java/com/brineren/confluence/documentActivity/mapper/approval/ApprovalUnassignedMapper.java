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

import java.util.Collections;

/**
 * Maps a user unassigned from an approval check to an {@link Activity}.
 */
public class ApprovalUnassignedMapper extends GenericEventActivityMapper {

    public ApprovalUnassignedMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * By the performer of the assignee history entry at its date, with the state's and the approval's names,
     * the role of the entry (null when none), and the user as participant.
     */
    public Activity buildActivity(AbstractPage content, ApprovalCheck approvalCheck, PageState state, ApprovalCheck.AssigneeHistory assignment) {
        ActionDetails details = buildApprovalActionDetails(state, approvalCheck, assignment.getRole());
        details.addDetail(ActionDetail.Type.APPROVAL_USER_UNASSIGNED, Collections.singletonList(actorUtils.buildActor(assignment.getAssignee())));
        Action action = new Action(new ActionType(ActionType.Type.APPROVAL, ActionType.Subtype.APPROVAL_UNASSIGNED), actorUtils.buildActor(assignment.getPerformer()), details);
        return new Activity(buildTarget(content), assignment.getDate().getTime(), action);
    }
}
