// Stand-in for Confluence's storage-to-view renderer (a renderer: plain stand-in): user mentions become user links, other macro markup gives way to its text.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class StorageFormatRenderer implements Renderer
{
    @Override
    public String render(ContentEntityObject content, ConversionContext context)
    {
        return render(content.getBodyContent().getBody(), context);
    }

    /** On the stand-in host a user's key is the user's name, so both forms of a mention give the name. */
    @Override
    public String render(String storage, ConversionContext context)
    {
        Document view = Jsoup.parse(storage, "", Parser.xmlParser());
        view.outputSettings().prettyPrint(false);
        for (Element user : view.getElementsByTag("ri:user"))
        {
            String name = user.hasAttr("ri:username") ? user.attr("ri:username") : user.attr("ri:userkey");
            Element link = user.parent() != null && user.parent().tagName().equals("ac:link") ? user.parent() : user;
            link.replaceWith(new Element("a").addClass("confluence-userlink").addClass("user-mention")
                    .attr("data-username", name).attr("href", "/display/~" + name).text(name));
        }
        for (Element markup : view.select("*"))
        {
            if (markup.tagName().startsWith("ac:") || markup.tagName().startsWith("ri:"))
                markup.unwrap();
        }
        return view.html();
    }
}
