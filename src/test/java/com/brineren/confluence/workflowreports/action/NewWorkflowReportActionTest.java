/*
 * Opens the space workflow report screen and checks the strings the action gives the page: the
 * column settings and the filters for states, workflows and read-confirmation status. It also
 * checks the space-admin flag and the read-confirmation control in the page. A second test checks
 * who may open the report under each history visibility value stored for a space. A third test
 * checks the filters when the main workflows app is disabled or the space has no states.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NewWorkflowReportActionTest
{
    private static final String REPORT = "/spaces/workflows/workflowreport";

    @Test
    void showsTheSpaceReportSettingsAndFilters() throws Exception
    {
        Host host = TestHost.boot();
        Host.Response response = TestHost.action(host, "alice", REPORT, "key", "RPT");
        assertEquals(200, response.status());
        NewWorkflowReportAction action = (NewWorkflowReportAction) response.action();
        // Space RPT has stored column settings: title, state and due date are shown and the other
        // columns are hidden.
        assertEquals("{\"title\":true,\"state\":true,\"dueDate\":true,\"workflow\":false,\"assignees\":false,\"lastModified\":false}",
                action.getReportColumnSettings());
        // The state filter lists names alphabetically and separates them with ", ". The workflow
        // filter keeps each workflow's own state order with no spaces.
        assertEquals("[\"Draft\", \"Published\", \"Review\"]", action.getReportStateFilter());
        assertEquals("[{\"name\":\"Simple Approval\",\"states\":[\"Draft\",\"Review\",\"Published\"]}]", action.getReportWorkflowFilter());
        assertEquals("[\"PENDING\", \"COMPLETED\"]", action.getReadackStatusFilter());
        assertTrue(response.body().contains("data-space-admin=\"true\""));
        assertTrue(response.body().contains("id=\"showReadAckReport\""));

        Host.Response docResponse = TestHost.action(host, "bob", REPORT, "key", "DOC");
        NewWorkflowReportAction doc = (NewWorkflowReportAction) docResponse.action();
        assertTrue(docResponse.body().contains("data-space-admin=\"false\""));
        assertFalse(docResponse.body().contains("showReadAckReport"), "no DOC page asks for read confirmations");
        // The regex accepts any non-empty run of "key":true pairs, so it proves that no column is
        // false whatever the set of columns is.
        assertTrue(doc.getReportColumnSettings().matches("\\{(\"\\w+\":true,?)+}"), "nothing stored: every column shows");
        assertEquals("[]", doc.getReportWorkflowFilter());
    }

    @Test
    void historyVisibilityDecidesWhoMayOpenTheReport() throws Exception
    {
        Host host = TestHost.boot();
        BandanaManager bandana = host.context.getBean(BandanaManager.class);
        ConfluenceBandanaContext qa = new ConfluenceBandanaContext("QA");
        // The rule is stored in the Bandana context of space QA. With nothing stored there, view
        // permission is enough to open the report.
        assertEquals(200, TestHost.action(host, "bob", REPORT, "key", "QA").status(), "ANY: viewers may");
        // CONTRIBUTORS needs edit permission, which bob lacks in QA and alice has.
        bandana.setValue(qa, WorkflowConfigurationManager.HISTORY_VISIBILITY_KEY, "CONTRIBUTORS");
        assertEquals(403, TestHost.action(host, "bob", REPORT, "key", "QA").status(), "CONTRIBUTORS: bob cannot edit QA");
        assertEquals(200, TestHost.action(host, "alice", REPORT, "key", "QA").status());
        // An unrecognised value falls back to view permission alone. A space key that does not
        // exist gives 403.
        bandana.setValue(qa, WorkflowConfigurationManager.HISTORY_VISIBILITY_KEY, "SOMETHING");
        assertEquals(200, TestHost.action(host, "bob", REPORT, "key", "QA").status(), "unknown rule: view permission alone");
        assertEquals(403, TestHost.action(host, "bob", REPORT, "key", "NOSPACE").status());
    }

    @Test
    void filtersOutsideTheWorkflowsAppAndWithoutStates() throws Exception
    {
        Host host = TestHost.boot();
        // The main app is disabled through its registered plugin object, and no lite app is
        // registered.
        host.context.getBean(PluginAccessor.class).getPlugin(WorkflowsFeatureManager.WORKFLOWS_APP_KEY).setPluginState(PluginState.DISABLED);
        NewWorkflowReportAction action = (NewWorkflowReportAction) TestHost.action(host, "alice", REPORT, "key", "RPT").action();
        // In that case the workflow filter is an empty string, not "[]".
        assertEquals("", action.getReportWorkflowFilter());
        // A space without states gives "[]" as its state filter.
        assertEquals("[]", ((NewWorkflowReportAction) TestHost.action(host, "alice", REPORT, "key", "NOSTATES").action()).getReportStateFilter());
    }
}
