package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import lombok.Getter;

/**
 * The due date of a task of a page was removed, while the page was in the given state; the task's
 * latest due date record tells who removed it and when.
 */
@Getter
public class PageTaskDueDateDeletedEvent extends ConfluenceEvent {
    private final Page page;
    private final PageState state;
    private final PageTask task;

    public PageTaskDueDateDeletedEvent(Object source, Page page, PageState state, PageTask task) {
        super(source);
        this.page = page;
        this.state = state;
        this.task = task;
    }
}
