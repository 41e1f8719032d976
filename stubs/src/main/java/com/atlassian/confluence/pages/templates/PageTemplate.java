// Stand-in for Confluence's page templates: a template's content and its markup.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.core.BodyType;

public class PageTemplate
{
    private final String content;
    private final BodyType bodyType;

    public PageTemplate(String content, BodyType bodyType)
    {
        this.content = content;
        this.bodyType = bodyType;
    }

    public String getContent()
    {
        return content;
    }

    public BodyType getBodyType()
    {
        return bodyType;
    }
}
