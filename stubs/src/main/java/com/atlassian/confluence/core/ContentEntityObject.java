// Stand-in for Confluence's content model: a content item with its body.
package com.atlassian.confluence.core;

public class ContentEntityObject
{
    private BodyContent bodyContent;

    public BodyContent getBodyContent()
    {
        return bodyContent;
    }

    public void setBodyContent(BodyContent bodyContent)
    {
        this.bodyContent = bodyContent;
    }
}
