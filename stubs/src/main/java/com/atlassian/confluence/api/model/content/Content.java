// Stand-in for Confluence's content REST API model: a content item as the content and search services give it back (its id).
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class Content
{
    private final ContentId id;

    public Content(ContentId id)
    {
        this.id = id;
    }

    public ContentId getId()
    {
        return id;
    }
}
