/*
 * Checks how the metadata accessor reads one page-properties value. Each test boots a fresh host
 * and takes the accessor from its context. It then reads named rows of a seeded page, or uses
 * value to build a page whose storage body holds one details macro around a single-row table. The
 * expected strings fix the output rules: markup is flattened to escaped text, tagless text is only
 * trimmed, mentioned users replace the cell text, and an iteration index at or past the limit, or
 * a failing lookup, gives an empty string.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.metadata.MetadataAccessor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class AtlassianMetadataAccessorTest
{
    private Host host;
    private MetadataAccessor metadata;

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        metadata = host.context.getBean(MetadataAccessor.class);
    }

    /** The value of a page whose one page properties table has the row Value with this storage-format cell. */
    private String value(String cell)
    {
        Page page = new Page();
        // The cell text is put into the macro body unescaped, so callers pass storage-format
        // markup.
        page.setBodyContent(new BodyContent("<ac:structured-macro ac:name=\"details\"><ac:rich-text-body><table><tr><th>Value</th><td>"
                + cell + "</td></tr></table></ac:rich-text-body></ac:structured-macro>", BodyType.XHTML));
        return metadata.getValue(page, "Value", 0);
    }

    @Test
    void namedPagePropertyOfASeedPage()
    {
        Page page = host.context.getBean(PageManager.class).getPage(1101);
        assertEquals("alice", metadata.getValue(page, "Owner", 0));
        assertEquals("alice,bob", metadata.getValue(page, "Reviewers", 0));
        assertEquals("Ready &amp; approved", metadata.getValue(page, "Status", 0));
        assertEquals("2.1", metadata.getValue(page, "Version", 0), "the later macro wins");
        // A row the page lacks gives an empty string, not null.
        assertEquals("", metadata.getValue(page, "Budget", 0));
        // MAX_NUM_ITERATIONS - 1 is the last index that still gets an answer; one more gives ""
        // for the same row.
        assertEquals("alice", metadata.getValue(page, "Owner", PagePropertiesRenderingContext.MAX_NUM_ITERATIONS - 1));
        assertEquals("", metadata.getValue(page, "Owner", PagePropertiesRenderingContext.MAX_NUM_ITERATIONS));
    }

    @Test
    void htmlBecomesEscapedTextAndTextWithoutTagsStaysAsRendered()
    {
        // Paragraphs are joined by a single space, and the entity that was already escaped stays
        // escaped once.
        assertEquals("a &lt; b c", value("<p>a &lt; b</p><p>c</p>"));
        assertEquals("Tom &amp; Jerry", value("  Tom &amp; Jerry "), "trimmed, not escaped twice");
        // A > inside a quoted attribute does not end the tag, so only the element text c is left.
        assertEquals("c", value("<span title=\"a>b\">c</span>"));
    }

    @Test
    void mentionedUsersWinOverTextAndEmptyUserNamesAreSkipped()
    {
        // User links become their names in document order, joined by commas with no spaces. The
        // anchor with an empty data-username adds nothing, and the surrounding text is dropped
        // because users were found.
        assertEquals("bob,alice", value("<p>By <ac:link><ri:user ri:userkey=\"bob\"/></ac:link>, <a data-username=\"\">nobody</a>"
                + " and <ac:link><ri:user ri:username=\"alice\"/></ac:link></p>"));
        // With no named user, the cell falls back to its flattened text.
        assertEquals("nobody here", value("<p><a data-username=\"\">nobody</a> here</p>"));
        // Both constructor arguments are null here, so the lookup cannot succeed, and getValue
        // returns instead of throwing.
        assertEquals("", new AtlassianMetadataAccessor(null, null).getValue(new Page(), "Value", 0), "a failing lookup gives \"\"");
    }
}
