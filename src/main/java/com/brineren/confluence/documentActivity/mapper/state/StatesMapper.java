/*
 * Turns one page state into a list of activities: at most one state activity, chosen from the
 * change reason and the previous state, then one due-date activity per record in the state's
 * due-date history. Content is resolved once at the state's version and shared by every activity
 * in the list. The four per-kind mappers are built in the constructor around the same ActorUtils
 * and reused across calls.
 */
package com.brineren.confluence.documentActivity.mapper.state;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.ContentMapper;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.StateChangeReason;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps {@link PageState} objects to the {@link Activity} domain model
 */
public class StatesMapper extends ContentMapper {

    private static final Logger log = LoggerFactory.getLogger(StatesMapper.class);

    private final StateTransitionMapper stateTransitionMapper;
    private final StateOverrideMapper stateOverrideMapper;
    private final StateInitMapper stateInitMapper;
    private final StateDueDateMapper stateDueDateMapper;

    public StatesMapper(PageManager pageManager, ActorUtils actorUtils) {
        super(pageManager

        );
        this.stateTransitionMapper = new StateTransitionMapper(actorUtils);
        this.stateOverrideMapper = new StateOverrideMapper(actorUtils);
        this.stateInitMapper = new StateInitMapper(actorUtils);
        this.stateDueDateMapper = new StateDueDateMapper(actorUtils);
    }

    /**
     * The change reason takes priority. When it is set, the previous state never produces a
     * transition activity, though it is still passed to the override and init mappers. Example:
     * with no reason and a previous state, the result is one transition activity; with
     * ADMIN_OVERRIDE, it is one override activity, whatever the previous state is.
     */
    public List<Activity> buildStateTransitionActivities(PageState state, PageState previousState) throws Exception {
        List<Activity> activities = new ArrayList<Activity>();

        // add individual state transitions
        AbstractPage content = buildContent(state.getPage(), state.getVersion());

        // The two checks below are independent ifs. A reason other than ADMIN_OVERRIDE or
        // SPACE_INITIALISE produces no state activity, and the list then holds only due-date
        // activities.
        if (state.getStateChangeReason() != null) {
            // StateChangeReason is not null so we need to determine the type here. Only 2 types are supported.
            if (state.getStateChangeReason().equals(StateChangeReason.ADMIN_OVERRIDE)) {
                activities.add(stateOverrideMapper.buildActivity(content, state, previousState));
            }
            if (state.getStateChangeReason().equals(StateChangeReason.SPACE_INITIALISE)) {
                activities.add(stateInitMapper.buildActivity(content, state, previousState));
            }
        }
        else if (previousState != null) {
            activities.add(stateTransitionMapper.buildStateTransitionActivity(content, state, previousState));
        }
        // if both previous state and state change reason are null - default to emit an init event
        else {
            activities.add(stateTransitionMapper.buildInitialStateSetActivity(content, state));
        }

        // A null or empty history adds nothing; otherwise each record becomes its own activity, in
        // history order.
        List<DueDateRecord> dueDateHistory = state.getDueDateHistory();
        if (dueDateHistory != null && !dueDateHistory.isEmpty()) {
            for (DueDateRecord dueDateRecord : dueDateHistory) {
                activities.add(stateDueDateMapper.buildActivity(content, state, dueDateRecord));
            }
        }

        return activities;
    }

}
