/*
 * Checks that a plugin enabled event updates the stored workflow configuration's version number
 * and name for the workflows app but not for another plugin. The seed site starts with version
 * 1.0.0. Two plugins are registered and both events are published, lite first. The final
 * configuration must carry lite's version and name.
 */
package com.brineren.confluence.workflows.lite.listeners;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.brineren.confluence.workflow.WorkflowConfiguration;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class WorkflowsLiteAppInstalledListenerTest
{
    @Test
    void enablingAWorkflowsAppRecordsItsVersion() throws Exception
    {
        Host host = TestHost.boot();
        WorkflowConfigurationManager configurations = host.context.getBean(WorkflowConfigurationManager.class);
        // This value is read before any event is published here.
        assertEquals("1.0.0", configurations.getConfiguration().getWorkflowVersionNumber(), "the seed's app was enabled at start");

        Plugin lite = new Plugin("com.brineren.confluence.workflows.lite", "Workflows Lite", "2.1.0", PluginState.ENABLED);
        Plugin other = new Plugin("com.example.other", "Other", "9.9", PluginState.ENABLED);
        host.context.getBean(PluginAccessor.class).addPlugin(lite);
        host.context.getBean(PluginAccessor.class).addPlugin(other);
        host.context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(lite));
        // This event comes last. Had the listener recorded any enabled plugin, the version would
        // now be 9.9, so the 2.1.0 check proves the other plugin was ignored.
        host.context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(other));

        WorkflowConfiguration configuration = configurations.getConfiguration();
        assertEquals("2.1.0", configuration.getWorkflowVersionNumber());
        assertEquals("Workflows Lite", configuration.getWorkflowVersionName());
    }
}
