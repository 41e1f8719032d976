/*
 * Checks the admin usage screen of the app and its REST list of space workflows on a host booted
 * by TestHost. The first test works out its expected counts from the seed file stubs/site.json. A
 * page counts as in a workflow when its properties carry metadata.awpState, and the space count is
 * the number of distinct space values among those pages. It then approves a page and checks that
 * the latest approval line changes. The second test saves two space workflows and reads back one
 * row per space and workflow.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkflowsUsageActionTest
{
    private static final String USAGE = "/admin/plugins/workflows/workflowsusage";

    @Test
    void showsTheUsageOfTheApp() throws Exception
    {
        Host host = TestHost.boot();
        // the seed's pages and blog posts in a workflow state out of all, and their spaces out of all
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/site.json")));
        // Each seeded page becomes a JSONObject. A page without a properties object gets an empty
        // one, so has() returns false instead of throwing.
        List<JSONObject> inState = seed.getJSONArray("pages").toList().stream().map(page -> new JSONObject((Map<?, ?>) page))
                .filter(page -> page.optJSONObject("properties", new JSONObject()).has("metadata.awpState")).collect(Collectors.toList());
        String screen = TestHost.action(host, "admin", USAGE).body();
        // Before any approval the latest approval line is empty, which leaves two spaces before
        // the closing tag.
        assertTrue(screen.contains("<strong>No valid licence</strong>") && screen.contains("Latest approval or rejection:  </p>"), screen);
        // The same count must appear twice: as visible text, and inside the HTML-escaped JSON of
        // the page as the activePages field.
        assertTrue(screen.contains("Pages in a workflow: " + inState.size() + " of " + seed.getJSONArray("pages").length())
                && screen.contains("&quot;activePages&quot;: " + inState.size() + ","), screen);
        assertTrue(screen.contains("Spaces with pages in a workflow: " + inState.stream().map(page -> page.getString("space")).distinct().count()
                + " of " + seed.getJSONArray("spaces").length()), screen);

        // Approving page 801 as alice records a decision, so the next render shows a named
        // approval with a timestamp.
        host.context.getBean(ApprovalManager.class).approvePage(host.context.getBean(PageManager.class).getAbstractPage(801), "Review",
                true, "ok", new ConfluenceUser("alice"), true, false, false, false);
        // The regex accepts any yyyy-MM-dd HH:mm stamp, so the assertion does not depend on the
        // clock.
        assertTrue(TestHost.action(host, "admin", USAGE).body().matches("(?s).*approval or rejection: Design review \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d</p>.*"));
        // The screen is refused to alice with 403, while admin gets it above.
        assertEquals(403, TestHost.action(host, "alice", USAGE).status());
    }

    @Test
    void listsEachWorkflowOfTheSpacesWithWorkflowContentToAdministrators() throws Exception
    {
        Host host = TestHost.boot();
        WorkflowContainerManager workflows = host.context.getBean(WorkflowContainerManager.class);
        // The Lean workflow on DOC is the one expected to come back with cloudCompatible true.
        workflows.saveSpaceWorkflow("DOC", "Lean", "{workflow:name=Lean|progresstracker=true}{state:Draft|submit=Done}{state}{state:Done|final=true}{state}{workflow}");
        workflows.saveSpaceWorkflow("DY", "Unused", "{workflow:name=Unused}{state:A}{state}{workflow}");
        HttpServer server = TestHost.serve(host);
        JSONArray rows = new JSONArray(TestHost.call(server, "admin", "GET", "/rest/workflows-usage/1.0/usage/spaces", null).body());
        // The REST list is also refused to bob. stop(0) shuts the server down without waiting for
        // open exchanges.
        assertEquals(403, TestHost.call(server, "bob", "GET", "/rest/workflows-usage/1.0/usage/spaces", null).status());
        server.stop(0);
        TreeSet<String> found = new TreeSet<>();
        // Each row is flattened to "spaceKey workflowId type cloudCompatible". The TreeSet sorts
        // these strings, so the comparison below ignores response order and drops duplicates.
        for (Object row : rows)
            found.add(((JSONObject) row).getString("spaceKey") + " " + ((JSONObject) row).getString("workflowId") + " "
                    + ((JSONObject) row).getString("type") + " " + ((JSONObject) row).getBoolean("cloudCompatible"));
        // QA has workflow content but no workflow; DY a workflow but no workflow content
        found.removeIf(row -> !List.of("DOC", "QA", "RPT", "DY").contains(row.split(" ")[0]));
        // A workflowId is "space." followed by the workflow name, for example "space.Lean".
        assertEquals(List.of("DOC space.Lean space true", "RPT space.Simple Approval space false", "RPT space.Yearly review space false"), List.copyOf(found));
    }
}
