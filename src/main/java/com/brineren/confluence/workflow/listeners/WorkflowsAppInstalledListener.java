/*
 * Writes the name and version of the Workflows app or Workflows Lite into the workflow
 * configuration whenever either is enabled. Spring builds the bean, injects the configuration
 * manager through the setter, then calls afterPropertiesSet, which registers the bean with the
 * event publisher. destroy unregisters it, so events reach onPluginEnabled only between those two
 * calls. Each matching event reads the configuration, sets the two fields and saves it back.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfiguration;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * When the Workflows app or Workflows Lite is enabled (which includes being installed), records its version and name
 * in the workflow configuration, where the screens read them.
 */
public class WorkflowsAppInstalledListener implements InitializingBean, DisposableBean
{
    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;
    /**
     * Set by the setter after construction rather than being final; Spring calls
     * afterPropertiesSet after injection, so the manager is set before any event arrives.
     */
    private WorkflowConfigurationManager workflowConfigurationManager;

    public WorkflowsAppInstalledListener(EventPublisher eventPublisher, PluginAccessor pluginAccessor)
    {
        this.eventPublisher = eventPublisher;
        this.pluginAccessor = pluginAccessor;
    }

    @Autowired
    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    @Override
    public void afterPropertiesSet()
    {
        eventPublisher.register(this);
    }

    @Override
    public void destroy()
    {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event)
    {
        String key = event.getPlugin().getKey();
        // Events for any other plug-in are ignored.
        if (!WorkflowsFeatureManager.WORKFLOWS_APP_KEY.equals(key) && !WorkflowsFeatureManager.WORKFLOWS_LITE_APP_KEY.equals(key))
            return;
        // The plug-in is looked up again by key through the accessor rather than taken from the
        // event; if none is found, nothing is saved.
        Plugin plugin = pluginAccessor.getPlugin(key);
        if (plugin == null)
            return;
        // The whole configuration is read, changed and saved, so its other settings are written
        // back as they were read; when both apps are enabled, the one enabled last is what stays
        // recorded.
        WorkflowConfiguration configuration = workflowConfigurationManager.getConfiguration();
        configuration.setWorkflowVersionNumber(plugin.getVersion());
        configuration.setWorkflowVersionName(plugin.getName());
        workflowConfigurationManager.saveConfiguration(configuration);
    }
}
