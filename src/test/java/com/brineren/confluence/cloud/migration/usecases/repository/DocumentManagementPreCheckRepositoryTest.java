/*
 * Tests the two pre-flight checks, "restrictions" and "activity". They are run through the host's
 * migration checks endpoint for comma-separated space keys, and also directly on
 * DocumentManagementPreCheckRepository with a ValidatePreFlightCheck that returns fixed records.
 * The restrictions check warns when pages in a workflow are restricted and writes one CSV row per
 * page. The activity check lists the spaces whose activity attachment has not run. The direct test
 * shows how several restriction records of one page merge into a single row, and how a bad record
 * turns into an execution error.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocumentManagementPreCheckRepositoryTest
{
    @Test
    void runsBothChecksForTheSpacesOfThePlan() throws Exception
    {
        Host host = TestHost.boot();
        HttpServer server = TestHost.serve(host);
        try
        {
            // Listing the checks is refused to alice with 403.
            assertEquals(403, TestHost.call(server, "alice", "GET", "/standin/migration/checks", null).status());
            JSONObject restrictions = check(server, "RPT", "restrictions");
            assertEquals("WARNING", restrictions.getString("status"));
            assertTrue(restrictions.getString("stepsToResolve").startsWith("<paragraph>Some pages in a workflow are restricted."));
            // Every field is quoted, including the header. Page 905 has a single view restriction,
            // for the user alice.
            assertEquals("\"Content ID\",\"Space key\",\"Title\",\"Workflow state\",\"Edit groups\",\"Edit users\",\"View groups\",\"View users\",\"Inherited restrictions\"\n\"905\",\"RPT\",\"Hazard analysis appendix\",\"Review\",\"\",\"\",\"\",\"alice\",\"false\"\n", restrictions.getString("csv"));
            // At this point no page in a workflow in DOC or QA is restricted, so the check passes.
            assertEquals("SUCCESS", check(server, "DOC,QA", "restrictions").getString("status"));
            // an ad hoc workflow (without read confirmation) on restricted page 102
            ContentPropertyManager properties = host.context.getBean(ContentPropertyManager.class);
            var page = host.context.getBean(PageManager.class).getAbstractPage(102);
            // Page 102 becomes a workflow page only once both the ad hoc workflow text and a
            // current state are set. Its row then lists the page's existing edit restrictions.
            properties.setTextProperty(page, "com.brineren.workflow.adhoc.workflow", "{workflow:name=Own}{state:Draft}{state}{workflow}");
            properties.setStringProperty(page, "metadata.awpState", "Draft");
            assertTrue(check(server, "DOC", "restrictions").getString("csv").endsWith("\n\"102\",\"DOC\",\"Audit procedure\",\"Draft\",\"confluence-administrators\",\"bob\",\"\",\"\",\"false\"\n"));

            // The expected CSV has rows only for DOC and QA, so the key NONE adds no row.
            JSONObject activity = check(server, "DOC,QA,NONE", "activity");
            assertEquals("WARNING", activity.getString("status"));
            assertEquals("\"Space name\",\"Space key\",\"Attach activity status\"\n\"Documents\",\"DOC\",\"Not run\"\n\"Quality\",\"QA\",\"Not run\"\n", activity.getString("csv"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void groupsTheRestrictionsOfAPageAndReportsFailures()
    {
        // The builder is mutable and shared by every record below. A field set for one record
        // carries into later ones unless it is overwritten, which is why groupName(null) and
        // username(null) appear. The fourth record is therefore Edit/alice again. It merges with
        // the third, so "alice" appears once in Edit users.
        ContentRestrictionWorkflowRecord.ContentRestrictionWorkflowRecordBuilder page = ContentRestrictionWorkflowRecord.builder()
                .contentId(7L).spaceKey("DOC").title("Plan").state("Review");
        CheckResult grouped = repository(List.of(page.permissionType("View").username("alice").build(),
                page.permissionType("View").username(null).groupName("reviewers").build(), page.permissionType("Edit").username("alice").groupName(null).build(),
                page.permissionType("Edit").build(), page.permissionType(null).username(null).inheritedRestrictions(true).build())).executeCheck("restrictions", PLAN);
        // The match starts at the tail of the header's last column, "Inherited restrictions".
        assertTrue(grouped.getCsvFileContent().toCsv().endsWith("restrictions\"\n\"7\",\"DOC\",\"Plan\",\"Review\",\"\",\"alice\",\"reviewers\",\"alice\",\"true\"\n"));

        // A null title makes the check fail. The status becomes CHECK_EXECUTION_ERROR and the
        // steps key becomes the restrictions error key.
        CheckResult failed = repository(List.of(page.title(null).build())).executeCheck("restrictions", PLAN);
        assertEquals(CheckStatus.CHECK_EXECUTION_ERROR + " steps-to-resolve-restrictions-error", failed.getStatus() + " " + failed.getStepsToResolveKey());
    }

    /**
     * The plan names only DOC, but the records given to repository() are returned whatever the
     * spaces are.
     */
    private static final MigrationPlanContext PLAN = new MigrationPlanContext("plan", Set.of(new Container("DOC")));

    /**
     * Returns the first entry of the checks array that has a status, and throws an AssertionError
     * when none has one.
     */
    private static JSONObject check(HttpServer server, String spaces, String checkId) throws Exception
    {
        for (Object check : new JSONObject(TestHost.call(server, "admin", "GET", "/standin/migration/checks/run?spaces=" + spaces + "&check=" + checkId, null).body()).getJSONArray("checks"))
            if (((JSONObject) check).has("status"))
                return (JSONObject) check;
        throw new AssertionError("no " + checkId);
    }

    private static DocumentManagementPreCheckRepository repository(List<ContentRestrictionWorkflowRecord> records)
    {
        // Returns the given restriction records for any space keys, and no activity records.
        return new DocumentManagementPreCheckRepository(new ValidatePreFlightCheck()
        {
            @Override
            public List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spacesKeys)
            {
                return records;
            }

            @Override
            public List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys)
            {
                return List.of();
            }
        });
    }
}
