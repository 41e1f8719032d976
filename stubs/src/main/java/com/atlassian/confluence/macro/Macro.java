// Stand-in for Confluence's Macro API: a macro run on a page's content with its parameters and body.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro
{
    enum BodyType
    {
        RICH_TEXT
    }

    enum OutputType
    {
        BLOCK
    }

    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext);
}
