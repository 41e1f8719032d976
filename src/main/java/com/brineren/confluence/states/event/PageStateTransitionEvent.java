package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;

import lombok.Getter;

/**
 * A page entered a state of its workflow: the state it is now in and the state it left (null when it had none).
 */
@Getter
public class PageStateTransitionEvent extends ConfluenceEvent {
    private final Page page;
    private final PageState state;
    private final PageState previousEvent;

    public PageStateTransitionEvent(Object source, Page page, PageState state, PageState previousEvent) {
        super(source);
        this.page = page;
        this.state = state;
        this.previousEvent = previousEvent;
    }
}
