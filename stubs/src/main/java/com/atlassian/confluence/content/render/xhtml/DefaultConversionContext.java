// Stand-in for Confluence's renderer API: a conversion context with its own properties and the render context it wraps.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext
{
    private final Map<String, Object> properties = new HashMap<>();
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext)
    {
        this.renderContext = renderContext;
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

    @Override
    public PageContext getPageContext()
    {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }
}
