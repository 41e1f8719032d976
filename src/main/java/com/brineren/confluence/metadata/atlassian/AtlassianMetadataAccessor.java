/*
 * Looks up a named page property on a content object and returns it as a plain string. It merges
 * the rows of every page-properties macro on the content, renders the matching stored value and,
 * if the output contains tags, reduces it to comma-separated usernames or else to escaped text.
 * The iteration count is passed into the rendering context so that nested lookups triggered while
 * rendering carry it forward, and once it reaches the limit the lookup stops. An empty string is
 * returned when nothing is found, the limit is hit or an error occurs.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroInstance;
import com.atlassian.confluence.plugins.pageproperties.api.model.PagePropertiesMacroReport;
import com.atlassian.confluence.plugins.pageproperties.api.model.PageProperty;
import com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService;
import com.brineren.confluence.metadata.MetadataAccessor;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlassianMetadataAccessor implements MetadataAccessor {

    private static final Logger log = LoggerFactory.getLogger(AtlassianMetadataAccessor.class);

    private final PagePropertiesService pagePropertiesService;

    private final Renderer renderer;

    public AtlassianMetadataAccessor(PagePropertiesService pagePropertiesService, Renderer renderer) {
        this.pagePropertiesService = pagePropertiesService;
        this.renderer = renderer;
    }

    @Override
    public String getValue(ContentEntityObject ceo, String value, int loopIterations) {
        if (loopIterations < PagePropertiesRenderingContext.MAX_NUM_ITERATIONS) {
            String valueFromPageProperties = getValueFromPageProperties(ceo, value, loopIterations);

            // Null means the property was missing or rendering failed. Both cases fall through to
            // the empty string.
            if (null != valueFromPageProperties) {
                return valueFromPageProperties;
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Skipping metadata: retrieval :" + value + ", the max number of iterations " + PagePropertiesRenderingContext.MAX_NUM_ITERATIONS + " was reached or the page property name matched the name of the property being retrieved");
        }
        return "";
    }

    private String getValueFromPageProperties(ContentEntityObject ceo, String value, int loopIterations) {
        String output = null;

        try {
            // All macro instances are merged into one map, so if two macros define the same name,
            // the instance iterated last wins.
            Map<String, PageProperty> allPropertiesMap = new HashMap<>();
            PagePropertiesMacroReport report = pagePropertiesService.getReportFromContent(ceo);
            for (PagePropertiesMacroInstance instance : report.getAllMacroInstances())
                allPropertiesMap.putAll(instance.getPagePropertyReportRow());

            // The lookup is an exact, case-sensitive key match.
            PageProperty result = allPropertiesMap.get(value);
            if (result != null) {
                output = renderer.render(result.getDetailStorageFormat().trim(),
                        new DefaultConversionContext(new PagePropertiesRenderingContext(ceo, value, loopIterations)));
                // Only output containing a tag is stripped, and plain rendered text is returned as
                // is.
                if (isHtml(output)) {
                    output = getInnerTextFromHtml(output);
                }
            }

        } catch (Exception e) {
            // Any failure is logged and null is returned, so getValue yields an empty string.
            log.error("error parsing " + ceo, e);
        }
        return output;
    }

    private boolean isHtml(String string) {
        // Matches any angle-bracketed span, allowing quoted sections that contain ">", for example
        // "<a title='x>y'>". Text such as "5 < 6" has no closing bracket and does not match.
        return Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(string).find();
    }

    private String getInnerTextFromHtml(String htmlString) {
        // Wrapping the fragment in a div gives it one root. selectFirst returns that wrapper
        // because it precedes any divs inside the fragment.
        Document doc = Jsoup.parse("<div>" + htmlString + "</div>");
        Element rootElement = doc.selectFirst("div");

        // Usernames take precedence over the element's text whenever any are found.
        String users = makeUsers(rootElement);
        if (null != users) {
            return users;
        }

        return getInnerHtml(rootElement);
    }

    private String makeUsers(Element element) {
        if (null == element) {
            return null;
        }

        // Collects every descendant at any depth that carries the attribute, in document order.
        Elements users = element.getElementsByAttribute("data-username"); // specific to users
        if (users.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(Element user:users) {
            String userName = user.attr("data-username");
            // Blank usernames are skipped, and the first flag keeps a comma from leading, so
            // "jdoe", "", "asmith" becomes "jdoe,asmith".
            if (TextUtils.stringSet(userName)) {
                if(!first){
                    sb.append(",");
                }
                sb.append(userName);
                first = false;
            }
        }

        // If every attribute was blank, null is returned so the caller falls back to plain text.
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }

    private String getInnerHtml(Element element) {
        if (null == element) {
            return "";
        }

        // Text of all descendants is joined with normalized whitespace, then HTML4-escaped, so "A
        // & B" becomes "A &amp; B".
        return StringEscapeUtils.escapeHtml4(element.text());
    }
}
