package com.brineren.confluence.license;

import com.atlassian.plugin.PluginAccessor;

/**
 * Tells which of the two apps, the full Workflows app or Workflows Lite, is installed and enabled on the host.
 */
public class WorkflowsFeatureManager
{
    public static final String WORKFLOWS_APP_KEY = "com.brineren.confluence.workflows";
    public static final String WORKFLOWS_LITE_APP_KEY = "com.brineren.confluence.workflows.lite";

    private final PluginAccessor pluginAccessor;

    public WorkflowsFeatureManager(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    public boolean isWorkflowsApp()
    {
        return pluginAccessor.isPluginEnabled(WORKFLOWS_APP_KEY);
    }

    public boolean isWorkflowsLiteApp()
    {
        return pluginAccessor.isPluginEnabled(WORKFLOWS_LITE_APP_KEY);
    }
}
