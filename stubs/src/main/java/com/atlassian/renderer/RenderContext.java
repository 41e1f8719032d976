// Stand-in for the Atlassian renderer: the parameters a rendering is done with.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext
{
    private final Map<Object, Object> params = new HashMap<>();

    public Map<Object, Object> getParams()
    {
        return params;
    }

    public Object getParam(Object key)
    {
        return params.get(key);
    }
}
