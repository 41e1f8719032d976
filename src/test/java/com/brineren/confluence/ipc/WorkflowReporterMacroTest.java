/*
 * Renders the workflow-reporter macro through the host, on page 904, as different signed-in users
 * and checks the HTML, messages and permission filtering it produces. It also runs
 * WorkflowReporterMacroDelegate's query directly to check how macro parameters and Criteria narrow
 * the pages. One test boots a Host from an edited copy of the seed file to see the message shown
 * when the Reporting app is off. The signed-in user is cleared after each test.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.randombits.confluence.support.MacroInfo;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkflowReporterMacroTest
{
    /**
     * Start of each list item; the page id, title and closing tags follow.
     */
    private static final String LINK = "<li><a href=\"/pages/viewpage.action?pageId=";

    @AfterEach
    void signOut()
    {
        AuthenticatedUserThreadLocal.set(null);
    }

    /**
     * Signs the user in on this thread, then renders the wiki text on page 904 with an empty
     * context map.
     */
    private static String render(Host host, String user, String wiki)
    {
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName(user));
        return host.render(904, wiki, Map.of());
    }

    @Test
    void listsThePagesTheWorkflowReportFinds() throws Exception
    {
        Host host = TestHost.boot();
        String report = "{workflow-reporter:states=Review,Draft}{workflow-reporter}";
        // Alice gets every page in Review or Draft, ordered by title.
        assertEquals("<ul class=\"reporter\">" + LINK + "901\">Cleaning procedure</a></li>" + LINK + "905\">Hazard analysis appendix</a></li>"
                + LINK + "902\">Training plan</a></li></ul>", render(host, "alice", report));
        assertEquals("<ul class=\"reporter\">" + LINK + "901\">Cleaning procedure</a></li>" + LINK + "902\">Training plan</a></li></ul>",
                render(host, "bob", report), "bob may not view page 905");
        // The title parameter keeps only the titles that match "plan".
        assertEquals("<ul class=\"reporter\">" + LINK + "902\">Training plan</a></li></ul>",
                render(host, "alice", "{workflow-reporter:states=Review,Draft|title=plan}{workflow-reporter}"));
        assertEquals("<p class=\"reporter-empty\">No items found.</p>", render(host, "alice", "{workflow-reporter:workflow=Yearly review}"),
                "the workflow is not active");
        // An unparsable title pattern gives a fixed message instead of a list.
        assertEquals("The workflow reporter could not build its report.", render(host, "alice", "{workflow-reporter:title=[}"));
        // maxResults=-1 reaches a sublist call, and the cause is shown HTML-escaped.
        assertEquals("<div class=\"error\">IllegalArgumentException: fromIndex(0) &gt; toIndex(-1)</div>",
                render(host, "alice", "{workflow-reporter:maxResults=-1}"), "a failed report names its cause");
    }

    @Test
    void saysSoWithoutTheReportingPlugin() throws Exception
    {
        Path seed = Files.createTempFile("site", ".json");
        // Copies the seed with "enabled" set to false wherever it is directly followed by
        // "services", and boots a Host from that copy.
        Files.writeString(seed, Files.readString(Path.of("stubs/site.json")).replace("\"enabled\": true, \"services\"", "\"enabled\": false, \"services\""));
        // The text around the macro is kept; only the macro becomes the message.
        assertEquals("Report: The workflow reporter needs the Reporting app, which is not enabled.",
                render(new Host(seed), "alice", "Report: {workflow-reporter}"));
    }

    @Test
    void reportFollowsTheMacroParametersAndTheCriteria() throws Exception
    {
        Host host = TestHost.boot();
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName("alice"));
        WorkflowReporterMacroDelegate delegate = new WorkflowReporterMacroDelegate(host.context.getBean(WorkflowReportManager.class));
        // With no parameters, all four pages come back ordered by title; maxResults=2 keeps the
        // first two.
        assertEquals(List.of("Cleaning procedure", "Hazard analysis", "Hazard analysis appendix", "Training plan"), titles(delegate, Map.of(), new Criteria()));
        assertEquals(List.of("Cleaning procedure", "Hazard analysis"), titles(delegate, Map.of("maxResults", "2"), new Criteria()));
        assertEquals(List.of("Hazard analysis appendix", "Training plan"),
                titles(delegate, Map.of("workflow", "Simple Approval", "states", "Review,Approved"), new Criteria()));
        // The spaces parameter limits the report to QA's pages.
        assertEquals(List.of("Calibration record"), titles(delegate, Map.of("spaces", "QA"), new Criteria()));

        Criteria criteria = new Criteria();
        // A page must meet both criteria: its title starts with H and does not end in appendix.
        criteria.add(page -> ((AbstractPage) page).getTitle().startsWith("H"));
        criteria.add(page -> !((AbstractPage) page).getTitle().endsWith("appendix"));
        assertEquals(List.of("Hazard analysis"), titles(delegate, Map.of(), criteria));
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(WorkflowReporterMacroDelegate delegate, Map<String, String> params, Criteria criteria) throws Exception
    {
        // The MacroInfo carries the parameters, no body, and a page context in space RPT.
        List<AbstractPage> pages = delegate.createQuery(new MacroInfo(params, null, new PageContext("RPT"))).execute(criteria);
        return pages.stream().map(AbstractPage::getTitle).collect(Collectors.toList());
    }
}
