// Stand-in for Confluence's renderer API: what a rendering is done in, with named properties.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext
{
    Object getProperty(String name);
}
