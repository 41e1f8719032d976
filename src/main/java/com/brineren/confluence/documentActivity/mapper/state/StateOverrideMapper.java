package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;

/**
 * Maps a state an administrator set on a page (a state change with the ADMIN_OVERRIDE reason) to an {@link Activity}.
 */
public class StateOverrideMapper extends GenericEventActivityMapper {

    private final ActionType.Subtype subtype;

    public StateOverrideMapper(ActorUtils actorUtils) {
        this(actorUtils, ActionType.Subtype.STATE_OVERRIDE);
    }

    protected StateOverrideMapper(ActorUtils actorUtils, ActionType.Subtype subtype) {
        super(actorUtils);
        this.subtype = subtype;
    }

    /**
     * By the state's performer at the state's date, with the state's name, its comment when it has one, and the state
     * the page left when there was one.
     */
    public Activity buildActivity(AbstractPage content, PageState state, PageState previousState) {
        ActionDetails details = buildStateActionDetails(state);
        if (state.getComment() != null && !state.getComment().isEmpty()) {
            details.addDetail(ActionDetail.Type.STATE_COMMENT, state.getComment());
        }
        if (previousState != null) {
            details.addDetail(ActionDetail.Type.STATE_SOURCE, previousState.getName());
        }
        Action action = new Action(new ActionType(ActionType.Type.STATE, subtype), actorUtils.buildActor(state.getPerformer()), details);
        return new Activity(buildTarget(content), state.getDate().getTime(), action);
    }
}
