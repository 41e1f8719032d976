// Stand-in for Confluence's content REST API JsonContentProperty: a JSON value stored on a content item under a key, with its version number.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

public class JsonContentProperty
{
    private final ContentId contentId;
    private final String key;
    private final String value;
    private final int version;

    public JsonContentProperty(ContentId contentId, String key, String value, int version)
    {
        this.contentId = contentId;
        this.key = key;
        this.value = value;
        this.version = version;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public int getVersion()
    {
        return version;
    }
}
