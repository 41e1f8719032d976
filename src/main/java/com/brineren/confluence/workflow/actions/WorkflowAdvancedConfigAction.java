/*
 * Backs the admin form for the workflow advanced settings: eight numeric limits and the name of an
 * impersonators group. view() copies the stored values from the configuration manager into the
 * action's fields, edit() does the same but leaves the form editable, and save() writes the
 * submitted field values back through the manager. save() takes a snapshot of the stored settings
 * before and after writing, and publishes an update event carrying both snapshots only when they
 * differ. Request values reach the fields through the setters, and setImpersonatorsGroup needs the
 * group manager injected before it runs.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.events.admin.WorkflowAdvancedConfigurationUpdatedEventImpl;
import com.brineren.workflow.event.admin.WorkflowAdvancedConfigurationUpdatedEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class WorkflowAdvancedConfigAction extends ConfluenceActionSupport
{
    private static final Logger log = LoggerFactory.getLogger(WorkflowAdvancedConfigAction.class);

    private WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private AdhocWorkflowsLicenseManager licenseManager;
    private EventPublisher eventPublisher;
    private GroupManager groupManager;
    /**
     * save() only checks this for null, so any submitted value, even an empty one, lets the
     * submitted fields be stored; without it save() just shows the form again.
     */
    private String confirm;
    /**
     * Starts true, so the form is editable unless view() has run; view() clears it, and edit() and
     * save() set it again.
     */
    private boolean editMode = true;
    private String errorMessage;

    /**
     * These nine fields hold either the submitted form values or, after view() or edit(), the
     * values read back from the manager.
     */
    private int cacheProductionWorkflows;
    private int cacheGlobalWorkflows;
    private int cacheGlobalWorkflowNames;
    private int userSearchMinCharacters;
    private int dataExtractorBatch;
    private int expirationJobBatch;
    private int maxHandledUsers;
    private int maxAllowedApproversToShow;
    private String impersonatorsGroup;
    private static final String docoUrl = "https://docs.example/doc/advancedconfiguration";

    /**
     * Overwrites every field from the manager, so any submitted values are discarded. errorMessage
     * is left alone, which is how an error set in save() survives its fall back to edit().
     */
    public String view()
    {
        editMode = false;

        cacheGlobalWorkflowNames    = workflowAdvancedConfigurationManager.getCacheGlobalWorkflowNames();
        cacheGlobalWorkflows        = workflowAdvancedConfigurationManager.getCacheGlobalWorkflows();
        cacheProductionWorkflows    = workflowAdvancedConfigurationManager.getCacheProductionWorkflows();
        userSearchMinCharacters     = workflowAdvancedConfigurationManager.getUserSearchMinCharacters();
        dataExtractorBatch          = workflowAdvancedConfigurationManager.getDataExtractorBatchSize();
        expirationJobBatch          = workflowAdvancedConfigurationManager.getExpirationJobBatchSize();
        maxHandledUsers             = workflowAdvancedConfigurationManager.getMaxHandledUsers();
        maxAllowedApproversToShow   = workflowAdvancedConfigurationManager.getMaxAllowedApproversToShow();
        impersonatorsGroup          = workflowAdvancedConfigurationManager.getAdminImpersonatorsGroup();

        return SUCCESS;
    }

    /**
     * Loads the same values as view(), then switches editMode back on after view() cleared it.
     */
    public String edit()
    {
        view();
        editMode = true;

        return SUCCESS;
    }

    /**
     * Saving runs in this order: snapshot the stored state, write each field, take a second
     * snapshot, compare the two, and publish only if something changed.
     */
    public String save()
    {
        editMode = true;

        // Nothing is written here, and the fields keep whatever was submitted, so the form shows
        // the user's input again.
        if(confirm == null)
        {
            return SUCCESS;
        }

        // This map is read from the manager, not from the fields, so it is the stored state before
        // any setter below runs.
        Map<String, String> existingConfig = createConfigMap();

        try
        {
            // Each setter is a separate call. If one throws, the writes before it have already
            // been applied, and the catch block runs without publishing any event.
            workflowAdvancedConfigurationManager.setCacheProductionWorkflows(cacheProductionWorkflows);
            workflowAdvancedConfigurationManager.setCacheGlobalWorkflows(cacheGlobalWorkflows);
            workflowAdvancedConfigurationManager.setCacheGlobalWorkflowNames(cacheGlobalWorkflowNames);
            workflowAdvancedConfigurationManager.setUserSearchMinCharacters(userSearchMinCharacters);
            workflowAdvancedConfigurationManager.setDataExtractorBatchSize(dataExtractorBatch);
            workflowAdvancedConfigurationManager.setExpirationJobBatchSize(expirationJobBatch);
            workflowAdvancedConfigurationManager.setMaxHandledUsers(maxHandledUsers);
            workflowAdvancedConfigurationManager.setMaxAllowedApproversToShow(maxAllowedApproversToShow);
            workflowAdvancedConfigurationManager.setAdminImpersonatorsGroup(impersonatorsGroup);
            errorMessage = null;

            // Reading back after the writes captures the values as the manager now reports them,
            // not as they were submitted.
            Map<String, String> newConfig = createConfigMap();

            // For example, if only maxHandledUsers went from 50 to 100, the maps differ in that
            // one entry ("50" against "100") and one event is published; a save with no changes
            // publishes nothing.
            if (!existingConfig.equals(newConfig))
            {
                WorkflowAdvancedConfigurationUpdatedEvent updateEvent = new WorkflowAdvancedConfigurationUpdatedEventImpl(existingConfig, newConfig);

                eventPublisher.publish(updateEvent);
            }
        }
        catch (Exception e)
        {
            log.error("", e);
            errorMessage = "Internal error, check server logs";
            // edit() reloads the stored values and keeps the form in edit mode
            return edit();
        }

        // view() reloads the stored values and ends edit mode, so the page shows what the manager
        // now holds.
        return view();
    }

    /**
     * Builds a snapshot of the stored settings, keyed by name. Numbers are turned into decimal
     * strings so that the before and after maps can be compared with equals.
     */
    protected Map<String, String> createConfigMap()
    {
        Map<String, String> configMap = new HashMap<>();

        configMap.put("cacheProductionWorkflows", Integer.valueOf(workflowAdvancedConfigurationManager.getCacheProductionWorkflows()).toString());
        configMap.put("cacheGlobalWorkflows", Integer.valueOf(workflowAdvancedConfigurationManager.getCacheGlobalWorkflows()).toString());
        configMap.put("cacheWorkflowNames", Integer.valueOf(workflowAdvancedConfigurationManager.getCacheGlobalWorkflowNames()).toString());
        configMap.put("userSearchMinCharacters", Integer.valueOf(workflowAdvancedConfigurationManager.getUserSearchMinCharacters()).toString());
        configMap.put("dataExtractorBatch", Integer.valueOf(workflowAdvancedConfigurationManager.getDataExtractorBatchSize()).toString());
        configMap.put("expirationJobBatch", Integer.valueOf(workflowAdvancedConfigurationManager.getExpirationJobBatchSize()).toString());
        configMap.put("maxHandledUsers", Integer.valueOf(workflowAdvancedConfigurationManager.getMaxHandledUsers()).toString());
        configMap.put("maxAllowedApproversToShow", Integer.valueOf(workflowAdvancedConfigurationManager.getMaxAllowedApproversToShow()).toString());
        configMap.put("impersonatorsGroup", workflowAdvancedConfigurationManager.getAdminImpersonatorsGroup());

        return configMap;
    }

    /**
     * The qualifier selects the license manager bean named adhocWorkflowsLicenseManager for
     * injection.
     */
    public void setLicenseManager(@Qualifier("adhocWorkflowsLicenseManager") AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * Passes through the HTML message of the current license status for display on the page.
     */
    public String getWorkflowLicenseMessageHtml()
    {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }


    public void setConfirm(final String confirm)
    {
        this.confirm = confirm;
    }

    public String getConfirm()
    {
        return confirm;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public String getImpersonatorsGroup()
    {
        return impersonatorsGroup;
    }

    /**
     * Stores the group name as the group manager reports it. If no group matches, or the lookup
     * throws EntityException, it stores an empty string instead; the exception is only logged.
     * save() then writes whatever this method stored.
     */
    public void setImpersonatorsGroup(String groupName)
    {
        Group group = null;

        try
        {
            group = groupManager.getGroup(groupName);
        }
        catch (EntityException e)
        {
            log.error("error trying to resolve group with name: " + groupName, e);
        }

        impersonatorsGroup = (group != null ? group.getName() : "");
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public void setCacheProductionWorkflows(int cacheProductionWorkflows)
    {
        this.cacheProductionWorkflows = cacheProductionWorkflows;
    }

    public void setCacheGlobalWorkflows(int cacheGlobalWorkflows)
    {
        this.cacheGlobalWorkflows = cacheGlobalWorkflows;
    }

    public void setCacheGlobalWorkflowNames(int cacheGlobalWorkflowNames)
    {
        this.cacheGlobalWorkflowNames = cacheGlobalWorkflowNames;
    }

    public void setUserSearchMinCharacters(int userSearchMinCharacters)
    {
        this.userSearchMinCharacters = userSearchMinCharacters;
    }

    public void setDataExtractorBatch(int dataExtractorBatch)
    {
        this.dataExtractorBatch = dataExtractorBatch;
    }

    public int getCacheProductionWorkflows()
    {
        return cacheProductionWorkflows;
    }

    public int getCacheGlobalWorkflows()
    {
        return cacheGlobalWorkflows;
    }

    public int getCacheGlobalWorkflowNames()
    {
        return cacheGlobalWorkflowNames;
    }

    public int getUserSearchMinCharacters()
    {
        return userSearchMinCharacters;
    }

    public int getDataExtractorBatch()
    {
        return dataExtractorBatch;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Every load and save path in this action reads or writes through this manager.
     */
    public void setWorkflowAdvancedConfigurationManager(WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager)
    {
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
    }

    public int getExpirationJobBatch()
    {
        return expirationJobBatch;
    }

    public void setExpirationJobBatch(int expirationJobBatch)
    {
        this.expirationJobBatch = expirationJobBatch;
    }

    public int getMaxHandledUsers()
    {
        return maxHandledUsers;
    }

    public void setMaxHandledUsers(int maxHandledUsers)
    {
        this.maxHandledUsers = maxHandledUsers;
    }

    public int getMaxAllowedApproversToShow()
    {
        return maxAllowedApproversToShow;
    }

    public void setMaxAllowedApproversToShow(int maxAllowedApproversToShow)
    {
        this.maxAllowedApproversToShow = maxAllowedApproversToShow;
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }

    public void setGroupManager(GroupManager groupManager)
    {
        this.groupManager = groupManager;
    }
}
