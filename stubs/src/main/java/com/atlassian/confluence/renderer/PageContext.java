// Stand-in for Confluence's PageContext: a render context that keeps the render modes pushed onto it.
package com.atlassian.confluence.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;

public class PageContext extends RenderContext
{
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();

    public void pushRenderMode(RenderMode renderMode)
    {
        renderModes.push(renderMode);
    }
}
