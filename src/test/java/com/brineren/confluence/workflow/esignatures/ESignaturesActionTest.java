/*
 * Renders the e-signatures admin screen as an administrator and checks three things on it: the
 * licence notice, the description text escaped once, and two help links. It then registers the
 * main workflows app as disabled and the lite app as enabled, renders the screen again and checks
 * that it shows the other pair of help links. A user without admin rights is refused with 403.
 */
package com.brineren.confluence.workflow.esignatures;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.brineren.confluence.license.WorkflowsFeatureManager;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ESignaturesActionTest
{
    private static final String SCREEN = "/admin/plugins/workflows/esignatures";

    @Test
    void administratorSeesTheScreenWithTheLinksOfTheirApp() throws Exception
    {
        Host host = TestHost.boot();
        String page = TestHost.action(host, "admin", SCREEN).body();
        // The whole page is passed as the failure message, so a failed check prints the rendered
        // screen.
        assertTrue(page.contains("<strong>No valid licence</strong>"), page);
        assertTrue(page.contains("Approvers sign with their *Confluence password*"), "the rendered description, escaped once");
        assertTrue(page.contains("href=\"https://docs.vendor.example/cdmdc/doc/glbalconfigesignatures/l3sdBi\""));
        assertTrue(page.contains("href=\"https://docs.vendor.example/cdmdc/doc/userguideesignature/5y82fH\""));

        PluginAccessor plugins = host.context.getBean(PluginAccessor.class);
        // Both apps are registered before the second render. The full app is disabled and only the
        // lite app is enabled, so the screen must choose the lite app's links.
        plugins.addPlugin(new Plugin(WorkflowsFeatureManager.WORKFLOWS_APP_KEY, "Workflows", "1.0.0", PluginState.DISABLED));
        plugins.addPlugin(new Plugin(WorkflowsFeatureManager.WORKFLOWS_LITE_APP_KEY, "Workflows Lite", "1.0.0", PluginState.ENABLED));
        page = TestHost.action(host, "admin", SCREEN).body();
        assertTrue(page.contains("href=\"https://docs.vendor.example/cdcdc/doc/globaladmin/AVMT5M\""), page);
        assertTrue(page.contains("href=\"https://docs.vendor.example/cdcdc/doc/esignatures/rWJh7I\""));

        assertEquals(403, TestHost.action(host, "bob", SCREEN).status());
    }
}
