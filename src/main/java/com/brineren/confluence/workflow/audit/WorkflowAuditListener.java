/*
 * The constructor registers the listener with the event publisher, so its listener method is
 * called from then on. For each configuration update event, the method checks the audit setting
 * and compares the old and new setting maps. It then adds one AuditRecord through the audit
 * service.
 */
package com.brineren.confluence.workflow.audit;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.workflow.audit.AuditRecord;
import com.brineren.workflow.audit.WorkflowAuditService;
import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Writes the app's administration events to the audit log while audit logging is enabled in the workflow
 * configuration. The record's user is the user who caused the event.
 */
public class WorkflowAuditListener
{
    public static final String ADVANCED_CONFIGURATION_UPDATED = "advanced.configuration.updated";

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowAuditService workflowAuditService;

    public WorkflowAuditListener(EventPublisher eventPublisher, WorkflowConfigurationManager workflowConfigurationManager,
                                 WorkflowAuditService workflowAuditService)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowAuditService = workflowAuditService;
        eventPublisher.register(this);
    }

    /**
     * The details list each changed setting as "name: old -> new", in name order.
     */
    @EventListener
    public void onAdvancedConfigurationUpdated(WorkflowAdvancedConfigurationUpdatedEvent event)
    {
        // The setting is read on every event, so turning audit logging on or off takes effect
        // without registering the listener again.
        if (!workflowConfigurationManager.isAuditLoggingEnabled())
        {
            return;
        }
        StringJoiner details = new StringJoiner("; ");
        // The TreeMap sorts the settings by name. Only keys of the new configuration are visited,
        // so a setting found only in the old map is never listed. For example, old {timeout: 5}
        // and new {timeout: 10, mode: x} give "mode: null -> x; timeout: 5 -> 10".
        for (Map.Entry<String, String> setting : new TreeMap<>(event.getNewConfiguration()).entrySet())
        {
            String old = event.getOldConfiguration().get(setting.getKey());
            // Unchanged values are skipped. When nothing changed, the details text is empty, but
            // the record is still written.
            if (!Objects.equals(old, setting.getValue()))
            {
                details.add(setting.getKey() + ": " + old + " -> " + setting.getValue());
            }
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The user key is stored as its string value. When no user is set on the thread, the
        // record has a null user.
        workflowAuditService.addRecord(new AuditRecord(ADVANCED_CONFIGURATION_UPDATED,
                user == null ? null : user.getKey().getStringValue(), new Date(), null, details.toString()));
    }
}
