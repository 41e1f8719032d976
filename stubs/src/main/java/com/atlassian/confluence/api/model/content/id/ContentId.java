// Stand-in for Confluence's content REST API ContentId: the id of a content item.
package com.atlassian.confluence.api.model.content.id;

public final class ContentId
{
    private final long id;

    private ContentId(long id)
    {
        this.id = id;
    }

    public static ContentId of(long id)
    {
        return new ContentId(id);
    }

    public long asLong()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return String.valueOf(id);
    }
}
