// Stand-in for the Atlassian renderer: the parameters a rendering is done with.
package com.atlassian.renderer;

import com.atlassian.renderer.v2.RenderMode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RenderContext
{
    private final Map<Object, Object> params = new HashMap<>();
    private final Deque<RenderMode> renderModes = new ArrayDeque<>();

    public Map<Object, Object> getParams()
    {
        return params;
    }

    public Object getParam(Object key)
    {
        return params.get(key);
    }

    public void addParam(Object key, Object value)
    {
        params.put(key, value);
    }

    public void pushRenderMode(RenderMode renderMode)
    {
        renderModes.push(renderMode);
    }

    /** Drops the mode last pushed. */
    public void popRenderMode()
    {
        renderModes.poll();
    }
}
