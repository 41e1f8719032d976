/*
 * Drives the translate REST endpoint over HTTP. The test boots a host, serves it on an HttpServer
 * kept in a field so the AfterEach hook can stop it, and posts markup wrapped in a JSON body as an
 * ordinary user. The replies fix the status codes: 200 with a cloudTranslation object for usable
 * markup, 400 with a message for a transition to an unknown state, 500 for a workflow with no
 * state, and 404 once the workflows app plugin is disabled.
 */
package com.brineren.confluence.translator.infrastructure;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TranslateResourceTest
{
    private static final String TRANSLATE = "/rest/workflows-translator/1.0/translator/translate";

    /**
     * Started inside the test and shut down after it in stop.
     */
    private HttpServer server;

    @AfterEach
    void stop()
    {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Host.Response translate(String markup) throws Exception
    {
        // Sends the body {"markup": ...}; the JSON library escapes the markup text.
        return TestHost.call(server, "bob", "POST", TRANSLATE, new JSONObject().put("markup", markup).toString());
    }

    @Test
    void translatesRejectsAndNeedsTheFullApp() throws Exception
    {
        Host host = TestHost.boot();
        server = TestHost.serve(host);

        // The markup mixes supported pieces with ones Cloud lacks: a page footer, hidefrompath on
        // a state, and a haslabel condition inside an approval.
        Host.Response translated = translate("{workflow:name=W|progresstracker=true|pagefooter=x}"
                + "{state:A|submit=B|hidefrompath=true}{state}{state:B|final=true}{approval:Ok|users=|minimum=1}{condition:type=haslabel}{condition}{approval}{state}{workflow}");
        assertEquals(200, translated.status(), translated.body());
        JSONObject cloud = new JSONObject(translated.body()).getJSONObject("cloudTranslation");
        assertEquals("B", cloud.getJSONObject("workflow").getJSONArray("states").getJSONObject(0)
                .getJSONObject("transitions").getString("select"));
        assertEquals("[\"pagefooter\"]", cloud.getJSONObject("messages").getJSONArray("unsupportedElements").toString());
        // Only levels that have reported names appear, and each one is an object keyed by its
        // level.
        assertEquals("[{\"state\":[\"hidefrompath\"]},{\"approval\":[\"haslabel\"]}]", cloud.getJSONObject("messages").getJSONArray("unsupportedParameters").toString());
        // The empty users value and minimum 1 both disappear, leaving only the approval's name.
        assertEquals("{\"name\":\"Ok\"}", cloud.getJSONObject("workflow").getJSONArray("states").getJSONObject(1).getJSONArray("approvals").get(0).toString(),
                "no user named by the empty users");

        // An unknown target state is a client error; the body names the state, the transition and
        // the missing target.
        assertEquals(new Host.Response(400, null, "The state A goes on submit to C, which is not a state of the workflow"),
                translate("{workflow:name=W}{state:A|submit=C}{state}{workflow}"));
        // A workflow with no state fails with a server error and a plain message, not with a
        // translation.
        assertEquals(new Host.Response(500, null, "The workflow cannot be used in Cloud: it needs at least one state."),
                translate("{workflow:name=W}{workflow}"));

        // Disabling the app's plugin takes the endpoint away, even for markup that would otherwise
        // translate.
        host.context.getBean(PluginAccessor.class).getPlugin(WorkflowsFeatureManager.WORKFLOWS_APP_KEY).setPluginState(PluginState.DISABLED);
        assertEquals(404, translate("{workflow:name=W}{state:A}{state}{workflow}").status());
    }
}
