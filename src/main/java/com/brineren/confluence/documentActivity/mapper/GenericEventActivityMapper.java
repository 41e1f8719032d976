package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

/**
 * Base of the mappers that build one activity: the target of a page and the details every state or approval activity
 * carries.
 */
public abstract class GenericEventActivityMapper {

    protected final ActorUtils actorUtils;

    protected GenericEventActivityMapper(ActorUtils actorUtils) {
        this.actorUtils = actorUtils;
    }

    /** The current page (an old version gives the page it is a version of) at the version of the given content. */
    protected Activity.Target buildTarget(AbstractPage abstractPage) {
        return new Activity.Target(abstractPage.getLatestVersion().getId(), abstractPage.getVersion());
    }

    /** The name of the state the page was in. */
    protected ActionDetails buildStateActionDetails(PageState state) {
        ActionDetails details = new ActionDetails();
        details.addDetail(ActionDetail.Type.STATE_NAME, state.getName());
        return details;
    }

    /** The details of every approval activity: the state's name, the approval's name and the role, null when empty. */
    protected ActionDetails buildApprovalActionDetails(PageState state, ApprovalCheck approvalCheck, String role) {
        ActionDetails details = buildStateActionDetails(state);
        details.addDetail(ActionDetail.Type.APPROVAL_NAME, approvalCheck.getName());
        details.addDetail(ActionDetail.Type.APPROVAL_ROLE, role == null || role.isEmpty() ? null : role);
        return details;
    }
}
