package com.brineren.confluence.states.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.states.model.PageState;

import lombok.Getter;

/**
 * A blog post entered a state of its workflow: the state it is now in and the state it left (null when it had none).
 */
@Getter
public class BlogPostStateTransitionEvent extends ConfluenceEvent {
    private final BlogPost blogPost;
    private final PageState state;
    private final PageState previousEvent;

    public BlogPostStateTransitionEvent(Object source, BlogPost blogPost, PageState state, PageState previousEvent) {
        super(source);
        this.blogPost = blogPost;
        this.state = state;
        this.previousEvent = previousEvent;
    }
}
