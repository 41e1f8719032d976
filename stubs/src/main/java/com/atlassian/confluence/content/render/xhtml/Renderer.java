// Stand-in for Confluence's storage-format renderer API (the "viewRenderer" component).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Renderer
{
    String render(ContentEntityObject content, ConversionContext context);

    String render(String storage, ConversionContext context);
}
