package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

/**
 * The render context of a page property value: the page, the name of the property being read and how deep the
 * lookups go, so that a lookup made while rendering the value can stop at MAX_NUM_ITERATIONS.
 */
public class PagePropertiesRenderingContext extends RenderContext {

    public static final int MAX_NUM_ITERATIONS = 5;

    private final ContentEntityObject content;
    private final String propertyName;
    private final int loopIterations;

    public PagePropertiesRenderingContext(ContentEntityObject content, String propertyName, int loopIterations) {
        this.content = content;
        this.propertyName = propertyName;
        this.loopIterations = loopIterations;
    }
}
