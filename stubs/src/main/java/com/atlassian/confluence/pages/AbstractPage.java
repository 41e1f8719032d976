// Stand-in for Confluence's AbstractPage: a page or a blog post of the stand-in store.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import javax.persistence.Entity;

@Entity
public abstract class AbstractPage extends ContentEntityObject
{
    /** The address of the page under the host's base URL. */
    public String getUrlPath()
    {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    /** The render context of this page. */
    public PageContext toPageContext()
    {
        PageContext context = new PageContext(getSpaceKey());
        context.setEntity(this);
        return context;
    }
}
