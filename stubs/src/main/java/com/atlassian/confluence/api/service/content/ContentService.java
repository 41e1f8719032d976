// Stand-in for Confluence's content REST API ContentService: finds a current page or blog post of the stand-in store by id.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class ContentService
{
    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public ContentService(PageManager pageManager, PermissionManager permissionManager)
    {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /** The expansions are not fetched: the content comes back with its id. */
    public ContentFinder find(Expansion... expansions)
    {
        return new ContentFinder();
    }

    public class ContentFinder
    {
        private ContentId id;

        public ContentFinder withId(ContentId id)
        {
            this.id = id;
            return this;
        }

        /** The current page or blog post of the id, when the signed-in user may view it; else null. */
        public Content fetchOrNull()
        {
            AbstractPage page = id == null ? null : pageManager.getAbstractPage(id.asLong());
            if (page == null || !page.isCurrent() || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
                return null;
            return new Content(page.getContentId());
        }
    }
}
