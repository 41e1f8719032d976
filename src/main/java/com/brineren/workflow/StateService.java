package com.brineren.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.workflow.model.State;

/**
 * The workflow state of a page, as its stored history tells.
 */
public class StateService {
    private final StateAccessor stateAccessor;

    public StateService(StateAccessor stateAccessor) {
        this.stateAccessor = stateAccessor;
    }

    /** The state the page is in, or null when it has no workflow history. */
    public State getCurrentState(AbstractPage page) {
        return stateAccessor.getLatestState(page);
    }
}
