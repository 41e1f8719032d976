// Stand-in for Confluence's renderer API: a conversion context with its own properties (the render context is not kept until a renderer reads it).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext
{
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext)
    {
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    @Override
    public Object getProperty(String name)
    {
        return properties.get(name);
    }
}
