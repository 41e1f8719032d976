// Stand-in for Confluence's renderer API: a conversion context over a render context, with its own properties.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext
{
    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext)
    {
        this.renderContext = renderContext;
    }

    public RenderContext getPageContext()
    {
        return renderContext;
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
