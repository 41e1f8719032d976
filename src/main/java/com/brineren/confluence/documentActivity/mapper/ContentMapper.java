package com.brineren.confluence.documentActivity.mapper;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflow.WorkflowException;

/**
 * Base of the mappers of a page's stored workflow history: finds the page as it was at a version of the history.
 */
public abstract class ContentMapper {

    protected final PageManager pageManager;

    protected ContentMapper(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * The page at the given version: the page itself or one of its stored versions. A version the page no longer has
     * is an error, since the activity could not name its version.
     */
    protected AbstractPage buildContent(AbstractPage page, int version) throws Exception {
        ContentEntityObject content = pageManager.getOtherVersion(page, version);
        if (!(content instanceof AbstractPage)) {
            throw new WorkflowException("Content of id " + page.getId() + " has no version " + version);
        }
        return (AbstractPage) content;
    }
}
