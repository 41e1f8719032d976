// Stand-in for the Atlassian wiki renderer (a renderer: plain stand-in): wiki text comes back HTML-escaped.
package com.atlassian.renderer;

import org.apache.commons.text.StringEscapeUtils;

public class WikiStyleRenderer
{
    public String convertWikiToXHtml(RenderContext renderContext, String wiki)
    {
        return StringEscapeUtils.escapeHtml4(wiki);
    }
}
