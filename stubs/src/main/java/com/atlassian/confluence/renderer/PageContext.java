// Stand-in for Confluence's PageContext: the render context of a space (or page), with its stack of render modes.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;

public class PageContext extends RenderContext
{
    private final String spaceKey;
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();

    /** A context outside any space. */
    public PageContext()
    {
        this(null);
    }

    public PageContext(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public void pushRenderMode(RenderMode renderMode)
    {
        renderModes.push(renderMode);
    }

    /** The mode last pushed, or null. */
    public RenderMode getRenderMode()
    {
        return renderModes.peek();
    }

    /** Drops the mode last pushed. */
    @Override
    public void popRenderMode()
    {
        renderModes.poll();
    }

    private ContentEntityObject entity;

    /** Makes this the render context of a page or blog post. */
    public void setEntity(ContentEntityObject entity)
    {
        this.entity = entity;
    }

    /** The content rendered, or null for a context of a space alone. */
    public ContentEntityObject getEntity()
    {
        return entity;
    }
}
