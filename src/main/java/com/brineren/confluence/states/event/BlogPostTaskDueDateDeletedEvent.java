package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;

import lombok.Getter;

/**
 * The due date of a task of a blog post was removed, while the blog post was in the given state; the task's
 * latest due date record tells who removed it and when.
 */
@Getter
public class BlogPostTaskDueDateDeletedEvent extends ConfluenceEvent {
    private final BlogPost blogPost;
    private final PageState state;
    private final PageTask task;

    public BlogPostTaskDueDateDeletedEvent(Object source, BlogPost blogPost, PageState state, PageTask task) {
        super(source);
        this.blogPost = blogPost;
        this.state = state;
        this.task = task;
    }
}
