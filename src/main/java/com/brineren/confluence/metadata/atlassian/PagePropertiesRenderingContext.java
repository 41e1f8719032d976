package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

/**
 * The render context of a page property value, given the page, the name of the property being read and how deep the
 * lookups go; lookups stop at MAX_NUM_ITERATIONS.
 */
public class PagePropertiesRenderingContext extends RenderContext {

    public static final int MAX_NUM_ITERATIONS = 5;

    public PagePropertiesRenderingContext(ContentEntityObject content, String propertyName, int loopIterations) {
    }
}
