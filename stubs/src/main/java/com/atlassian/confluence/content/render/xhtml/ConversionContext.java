// Stand-in for Confluence's renderer API: what a rendering is done in, with named properties.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext
{
    Object getProperty(String name);

    /** The page (or space) the rendering is done for, or null. */
    PageContext getPageContext();
}
