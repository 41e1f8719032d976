package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;

/**
 * Maps one change of the due date of a state to an {@link Activity}: the due date passed, was removed, or was set.
 */
public class StateDueDateMapper extends GenericEventActivityMapper {

    public StateDueDateMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /** By the record's performer at the record's date; a new due date is kept in epoch milliseconds. */
    public Activity buildActivity(AbstractPage content, PageState state, DueDateRecord dueDateRecord) {
        ActionDetails details = buildStateActionDetails(state);
        ActionType.Subtype subtype;
        if (dueDateRecord.isExpired()) {
            subtype = ActionType.Subtype.STATE_EXPIRED;
        } else if (dueDateRecord.getDueDate() == null) {
            subtype = ActionType.Subtype.STATE_EXPIRY_REMOVED;
        } else {
            subtype = ActionType.Subtype.STATE_EXPIRY_UPDATE;
            details.addDetail(ActionDetail.Type.NEW_EXPIRY_DATE, String.valueOf(dueDateRecord.getDueDate().getTime()));
        }
        Action action = new Action(new ActionType(ActionType.Type.STATE, subtype), actorUtils.buildActor(dueDateRecord.getPerformer()), details);
        return new Activity(buildTarget(content), dueDateRecord.getDate().getTime(), action);
    }
}
