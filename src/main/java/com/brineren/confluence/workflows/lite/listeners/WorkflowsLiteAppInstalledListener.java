/*
 * Adds no behavior: it hands the event publisher and plugin accessor unchanged to
 * WorkflowsAppInstalledListener, reusing that install handling.
 */
package com.brineren.confluence.workflows.lite.listeners;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.brineren.confluence.workflow.listeners.WorkflowsAppInstalledListener;

public class WorkflowsLiteAppInstalledListener extends WorkflowsAppInstalledListener {

  public WorkflowsLiteAppInstalledListener(
      EventPublisher eventPublisher, PluginAccessor pluginAccessor) {
    super(eventPublisher, pluginAccessor);
  }
}
