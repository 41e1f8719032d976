/*
 * Drives the space admin REST resource for space DOC over real HTTP as alice, who passes its
 * checks, or bob, who gets 403. Each test boots a fresh host and server, so a selection made in
 * one test never reaches the other. call asserts the status and parses every body, including 400s,
 * as a JSON object whose errors sit in an html field. values flattens spaceParams into name=value;
 * pairs in array order, so the expected strings also fix the order.
 */
package com.brineren.confluence.workflows.lite.rest.resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class WorkflowsLiteSpaceAdminResourceTest
{
    /**
     * The trailing slash lets call append sub-paths. TestHost.call encodes spaces, as in
     * "template.Document Control", as %20.
     */
    private static final String SPACE = "/rest/workflows-lite/1.0/space/DOC/";

    private Host host;
    private HttpServer server;

    @BeforeEach
    void boot() throws Exception
    {
        host = TestHost.boot();
        server = TestHost.serve(host);
    }

    @AfterEach
    void stop()
    {
        // The server is stopped after every test, with no wait for open exchanges.
        server.stop(0);
    }

    private JSONObject call(int status, String method, String path, String json) throws Exception
    {
        Host.Response response = TestHost.call(server, "alice", method, SPACE + path, json);
        // The body serves as the failure message, so a wrong status shows the server's reply.
        assertEquals(status, response.status(), response.body());
        return new JSONObject(response.body());
    }

    private static String values(JSONObject settings)
    {
        StringBuilder values = new StringBuilder();
        for (Object param : settings.getJSONArray("spaceParams"))
            values.append(((JSONObject) param).getString("name")).append('=').append(((JSONObject) param).getString("value")).append(';');
        return values.toString();
    }

    @Test
    void spaceAdministratorSelectsSetsEnablesAndDisables() throws Exception
    {
        String empty = "[{\"name\":\"Users\",\"value\":\"\"},{\"name\":\"Groups\",\"value\":\"\"}]";
        // Parameters sent before any selection still get 200 and name the default workflow.
        assertEquals("Simple Approval", call(200, "PUT", "params", empty).getString("name"), "no workflow selected is none active");
        JSONObject settings = call(200, "GET", "settings", null);
        // The handle uses the space. prefix, while selection takes a template. handle.
        assertEquals("Simple Approval", settings.getString("name"), "the first read selects the default workflow");
        assertEquals("Draft,Review,Published", settings.getString("states"));
        assertEquals("space.Simple Approval", settings.getString("handle"));
        assertFalse(settings.getBoolean("active"));
        assertTrue(settings.getJSONArray("spaceParams").isEmpty());

        // Document Control exposes four parameters, all empty, and the first is labelled
        // Approvers.
        settings = call(200, "POST", "select/template.Document Control", null);
        assertEquals("Users=;Groups=;ReadConfirmationGroups=;ReadConfirmationUsers=;", values(settings));
        assertEquals("Approvers", settings.getJSONArray("spaceParams").getJSONObject(0).getString("label"));

        call(200, "PUT", "params", "[{\"name\":\"Users\",\"value\":\"alice\"}]");
        // Users stays alice because a list whose values are all empty is not stored.
        assertEquals("Users=alice;Groups=;ReadConfirmationGroups=;ReadConfirmationUsers=;", values(call(200, "PUT", "params", empty)),
                "an all-empty list stores nothing");
        // One non-empty value stores the whole list, so Users becomes empty and Groups becomes
        // reviewers.
        call(200, "PUT", "params", "[{\"name\":\"Users\",\"value\":\"\"},{\"name\":\"Groups\",\"value\":\"reviewers\"}]");
        assertTrue(values(call(200, "GET", "settings", null)).startsWith("Users=;Groups=reviewers;"), "one value stores them all");

        assertTrue(call(200, "PUT", "enable", null).getBoolean("active"));
        // While the workflow is active, an empty list is rejected with 400 instead of being
        // ignored.
        assertEquals("Can not set empty parameters in an active workflow", call(400, "PUT", "params", empty).getString("html"));
        assertFalse(call(200, "PUT", "disable", null).getBoolean("active"));

        // The admin page shows the seed's app version.
        assertTrue(TestHost.action(host, "alice", "/spaces/workflows/liteadmin", "key", "DOC").body()
                .contains("<p id=\"version\">Version 1.0.0 (Workflows)</p>"));
        // Bob is refused both on the action and on the REST resource. An unknown space key gives
        // 404.
        assertEquals(403, TestHost.action(host, "bob", "/spaces/workflows/liteadmin", "key", "DOC").status());
        assertEquals(403, TestHost.call(server, "bob", "GET", SPACE + "settings", null).status());
        assertEquals(404, TestHost.call(server, "alice", "GET", "/rest/workflows-lite/1.0/space/NONE/settings", null).status());
    }

    @Test
    void eachWorkflowExposesItsOwnParametersAndOnlyTemplatesAreSelected() throws Exception
    {
        JSONObject expiry = call(200, "POST", "select/template.Document Expiry", null);
        // P1Y is an ISO-8601 duration of one year, the default of the single DURATION parameter.
        assertEquals("Due Date=P1Y;", values(expiry));
        assertEquals("DURATION", expiry.getJSONArray("spaceParams").getJSONObject(0).getString("type"));
        assertEquals("Valid for", expiry.getJSONArray("spaceParams").getJSONObject(0).getString("label"));

        // Only template. handles can be selected, and a space. handle gives 400.
        assertEquals("There is no workflow template space.Document Expiry",
                call(400, "POST", "select/space.Document Expiry", null).getString("html"));
        assertEquals("Simple Approval", call(200, "GET", "settings", null).getString("name"), "the failed selection left none");

        // Because the failed selection left Simple Approval, whose spaceParams list is empty, any
        // named parameter is rejected with 400.
        assertEquals("The space DOC has no workflow parameter Users",
                call(400, "PUT", "params", new JSONArray().put(new JSONObject().put("name", "Users").put("value", "bob")).toString())
                        .getString("html"));
    }
}
