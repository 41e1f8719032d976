// Stand-in for the Page Properties plug-in's service: reads the page properties macros ("details") of a content's storage-format body.
package com.atlassian.confluence.plugins.pageproperties.api.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class PagePropertiesService
{
    /** Each details macro gives one instance; each table row with a heading cell and a value cell gives one property. */
    public PagePropertiesMacroReport getReportFromContent(ContentEntityObject content)
    {
        Document body = Jsoup.parse(content.getBodyContent().getBody(), "", Parser.xmlParser());
        body.outputSettings().prettyPrint(false);
        List<PagePropertiesMacroInstance> instances = new ArrayList<>();
        for (Element macro : body.getElementsByTag("ac:structured-macro"))
        {
            if (!"details".equals(macro.attr("ac:name")))
                continue;
            Map<String, PageProperty> rows = new LinkedHashMap<>();
            for (Element row : macro.getElementsByTag("tr"))
            {
                Element key = row.getElementsByTag("th").first();
                Element value = row.getElementsByTag("td").first();
                if (key != null && value != null)
                    rows.put(key.text().trim(), new PageProperty(value.html()));
            }
            instances.add(new PagePropertiesMacroInstance(rows));
        }
        return new PagePropertiesMacroReport(instances);
    }
}
