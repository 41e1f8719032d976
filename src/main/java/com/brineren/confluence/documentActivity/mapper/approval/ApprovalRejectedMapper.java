package com.brineren.confluence.documentActivity.mapper.approval;

import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.util.ActorUtils;

/**
 * Maps an approver's rejection of an approval check to an {@link Activity}: as an approval, under its own subtype.
 */
public class ApprovalRejectedMapper extends ApprovalApprovedMapper {

    public ApprovalRejectedMapper(ActorUtils actorUtils) {
        super(actorUtils, ActionType.Subtype.APPROVAL_REJECTED);
    }
}
