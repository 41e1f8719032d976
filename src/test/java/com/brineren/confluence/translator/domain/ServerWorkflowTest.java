/*
 * Pins how a Server workflow is turned into a Cloud translation. The workflow arrives as the
 * nested map that org.json builds from lenient JSON. toCloud passes that map through the builder
 * and returns the translated workflow map together with a messages map. One test checks what is
 * kept or renamed in states, approvals and parameters. The other checks which Server keys are
 * reported, grouped by level and named in lower case as they appear in markup.
 */
package com.brineren.confluence.translator.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ServerWorkflowTest
{
    private static CloudTranslation toCloud(Map<String, Object> workflow)
    {
        // Only the workflow map is set on the builder; the result comes from toCloud.
        return ServerWorkflow.builder().workflow(workflow).build().toCloud();
    }

    @Test
    void translatesStatesApprovalsAndParameters()
    {
        // org.json accepts unquoted names and values, and toMap turns the object into nested maps
        // and lists, the shape the translator reads.
        Map<String, Object> server = new JSONObject("{name: W, active: true, displayProgressTracker: true,"
                + " contentTypes: [page, blogpost], parameters: [{name: P, type: list, options: 'a,b'}],"
                + " states: [{name: A, colour: red, transitions: {submit: B}},"
                + "  {name: B, final: true, approvals: [{name: X, minimum: '1', credentials: 'true', assignable: false,"
                + "   users: {items: [' ann']}, selectedApprover: {items: ['ann ', bob]}, groups: {items: [g]}},"
                + "   {name: Y, minimum: '2', assignable: true}]}]}").toMap();
        CloudTranslation cloud = toCloud(server);

        // An empty messages map means nothing in this input was reported. If the assertion fails,
        // it prints the map.
        assertTrue(cloud.getMessages().isEmpty(), cloud.getMessages().toString());
        // A list parameter becomes type options, gains a label equal to its name and is marked
        // editable.
        assertEquals(List.of(Map.of("name", "P", "label", "P", "editable", true, "type", "options", "options", "a,b")),
                cloud.getWorkflow().get("parameters"));
        List<Map<String, Object>> states = (List<Map<String, Object>>) cloud.getWorkflow().get("states");
        // The submit transition is renamed to select.
        assertEquals(Map.of("select", "B"), states.get(0).get("transitions"));
        // The rename is done on the input map itself, so a caller that reuses the map afterwards
        // sees the Cloud key.
        assertEquals(Map.of("select", "B"), ((Map) ((List) server.get("states")).get(0)).get("transitions"), "renamed in the source too");
        List<Map<String, Object>> approvals = (List<Map<String, Object>>) states.get(1).get("approvals");
        // For X, credentials true becomes user+password. Users and selected approvers are trimmed
        // and merged without duplicates into preassignedUsers, groups become preassignedGroups,
        // and minimum 1 and assignable false are left out.
        assertEquals(Map.of("name", "X", "credentials", "user+password", "preassignedUsers", Map.of("items", Set.of("ann", "bob")),
                "preassignedGroups", Map.of("items", Set.of("g"))), approvals.get(0));
        // Unlike X, Y keeps its minimum 2 and assignable true.
        assertEquals(Map.of("name", "Y", "minimum", "2", "assignable", true), approvals.get(1));
        assertEquals(true, states.get(1).get("final"));
    }

    @Test
    void reportsWhatCloudDoesNotSupportInMarkupNames()
    {
        CloudTranslation cloud = toCloud(new JSONObject("{name: W, key: k, active: false, pageFooter: f, adminUsers: bob,"
                + " contentTypes: [page], states: [{name: A, changeDueDate: x, tasks: [{}], approvals: [{name: X,"
                + " rememberAssignees: true, visibleContentTypes: y, conditions: [{type: haslabel}]}]}, {name: B, hideFromPath: true}]}").toMap());

        // The page footer is the one whole element reported; everything else is reported as a
        // parameter.
        assertEquals(Set.of("pagefooter"), cloud.getMessages().get("unsupportedElements"));
        // There is one map per level. Keys are named as in markup, so adminUsers shows as
        // adminusers, contentTypes as content, tasks as task, and a condition by its type,
        // haslabel.
        assertEquals(Set.of(Map.of("workflow", Set.of("adminusers", "content", "progresstracker")),
                        Map.of("state", Set.of("changeduedate", "task", "hidefrompath")),
                        Map.of("approval", Set.of("rememberassignees", "haslabel"))),
                cloud.getMessages().get("unsupportedParameters"));
        // The Server key is not carried into the Cloud workflow.
        assertFalse(cloud.getWorkflow().containsKey("key"));
        // A workflow without states still gets an empty states list rather than no entry.
        assertEquals(List.of(), toCloud(new JSONObject("{name: W, displayProgressTracker: true}").toMap()).getWorkflow().get("states"));
    }
}
