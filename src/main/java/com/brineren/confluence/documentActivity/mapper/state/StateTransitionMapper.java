/*
 * Converts page or blog-post state-transition events into a single activity of type STATE and
 * subtype STATE_TRANSITION, credited to the performer of the new state. map takes the content, the
 * new state and the previous state from either event type and passes them to
 * buildStateTransitionActivity. That method gathers the state details, a non-empty comment and the
 * source state's name. buildInitialStateSetActivity follows the same path with no source state,
 * and StatesMapper calls it when a state has neither a previous state nor a change reason.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.mapper.EventActivityMapper;
import com.brineren.confluence.documentActivity.mapper.GenericEventActivityMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.event.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.PageStateTransitionEvent;
import com.brineren.confluence.states.model.PageState;

/**
 * Maps {@link PageStateTransitionEvent} and {@link BlogPostStateTransitionEvent} objects to the {@link Activity} domain model
 */
public class StateTransitionMapper extends GenericEventActivityMapper implements EventActivityMapper {

    public StateTransitionMapper(ActorUtils actorUtils) {
        super(actorUtils);
    }

    /**
     * Any other event type returns null rather than throwing, so callers must check the result.
     */
    @Override
    public Activity map(ConfluenceEvent confluenceEvent) {

        if (confluenceEvent instanceof PageStateTransitionEvent) {
            PageStateTransitionEvent pageStateTransitionEvent = (PageStateTransitionEvent) confluenceEvent;

            return buildStateTransitionActivity(pageStateTransitionEvent.getPage(), pageStateTransitionEvent.getState(),
                    pageStateTransitionEvent.getPreviousEvent());
        } else if (confluenceEvent instanceof BlogPostStateTransitionEvent) {
            BlogPostStateTransitionEvent blogPostStateTransitionEvent = (BlogPostStateTransitionEvent) confluenceEvent;

            return buildStateTransitionActivity(blogPostStateTransitionEvent.getBlogPost(), blogPostStateTransitionEvent.getState(),
                    blogPostStateTransitionEvent.getPreviousEvent());
        }

        return null;
    }

    /**
     * The result has the same type and subtype as a normal transition; only the missing
     * STATE_SOURCE detail marks it as an initial state.
     */
    protected Activity buildInitialStateSetActivity(final AbstractPage abstractPage, final PageState targetState) {
        return buildStateTransitionActivity(abstractPage, targetState, null);
    }

    protected Activity buildStateTransitionActivity(final AbstractPage abstractPage, final PageState targetState, final PageState sourceState) {
        // The actor is the target state's performer, not the performer of the previous state.
        Actor actor = actorUtils.buildActor(targetState.getPerformer());

        ActionDetails details = new ActionDetails();

        details.addAll(buildStateActionDetails(targetState));

        // An empty comment string is treated the same as null and adds no detail.
        if (targetState.getComment() != null && targetState.getComment().length() > 0) {
            details.addDetail(ActionDetail.Type.STATE_COMMENT, targetState.getComment());
        }

        // A null source state, as passed by buildInitialStateSetActivity, leaves out the
        // STATE_SOURCE detail.
        if (sourceState != null) {
            details.addDetail(ActionDetail.Type.STATE_SOURCE, sourceState.getName());
        }

        Action action = new Action(new ActionType(ActionType.Type.STATE, ActionType.Subtype.STATE_TRANSITION), actor, details);

        // The activity is timed by the target state's own date, not by when the event is handled.
        return new Activity(buildTarget(abstractPage), targetState.getDate().getTime(), action);
    }

}
