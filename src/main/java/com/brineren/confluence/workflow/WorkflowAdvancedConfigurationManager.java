/*
 * Reads and writes the plugin's advanced workflow settings in Bandana under one shared context,
 * falling back to fixed defaults when a key has never been stored. Each setting is a getter and
 * setter pair on its own key: getters cast the stored object to Integer or String, and setters
 * write straight through and log at debug level. The user search minimum differs: its getter first
 * copies a JVM system property into Bandana, once. It then records in both a static flag and a
 * stored flag that this was done, and it never returns less than its default of 2.
 */
package com.brineren.confluence.workflow;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowAdvancedConfigurationManager
{

    private static final Logger log = LoggerFactory.getLogger(WorkflowAdvancedConfigurationManager.class);

    /**
     * One Bandana key per setting; renaming a key leaves any value already saved under the old
     * name unread.
     */
    private static final String CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY = "com.brineren.workflow.cache.production.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY = "com.brineren.workflow.cache.global.workflows";
    private static final String CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY = "com.brineren.workflow.cache.global.workflow.names";
    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY = "com.brineren.workflow.user.search.min.characters";
    private static final String CONFIG_DATA_EXTRACTOR_BATCH_KEY = "com.brineren.workflow.data.extractor.batch";
    private static final String CONFIG_EXPIRATION_JOB_BATCH_KEY = "com.brineren.workflow.expiry.job.batch";
    private static final String CONFIG_MAX_HANDLED_USERS_KEY = "com.brineren.workflow.max.handled.users";
    private static final String CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY = "com.brineren.workflow.max.allowed.approvers.showed";
    private static final String CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY = "com.brineren.workflow.admin.impersonators.group";

    /**
     * Returned when the matching key holds nothing; these defaults are never written back to
     * Bandana.
     */
    private static final int DEFAULT_CACHE_PRODUCTION_WORKFLOWS = 500;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOWS = 50;
    private static final int DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES = 50;
    /**
     * Also a floor: getUserSearchMinCharacters never returns less than this, even if a smaller
     * value was stored.
     */
    private static final int DEFAULT_USER_SEARCH_MIN_CHARACTERS = 2;
    private static final int DEFAULT_DATA_EXTRACTOR_BATCH = 100;
    private static final int DEFAULT_EXPIRATION_JOB_BATCH = 100;
    private static final int DEFAULT_MAX_HANDLED_USERS = 500;
    private static final int DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW = 15;
    /**
     * Static, so it is shared by every instance in the JVM and is false again after a restart; the
     * stored flag under CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET is what survives a restart.
     */
    private static boolean userSearchMinQueryPropChecked = false;
    /**
     * JVM system property whose integer value, if present when first checked, is stored as the
     * user search minimum.
     */
    private final String MIN_QUERY_SYS_PROP = "brineren.workflow.approval.minquery";
    private static final String CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET = "com.brineren.workflow.user.search.min.characters.sysprop.set";

    private final BandanaManager bandanaManager;
    /**
     * Every setting lives in this one context, so keys must differ across the whole class.
     */
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public WorkflowAdvancedConfigurationManager(final BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Any stored int, including zero or a negative, is returned unchanged; only a missing key
     * gives the default of 500.
     */
    public int getCacheProductionWorkflows()
    {
        final Integer cacheProductionWorkflows =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY);
        return cacheProductionWorkflows != null ? cacheProductionWorkflows : DEFAULT_CACHE_PRODUCTION_WORKFLOWS;
    }

    /**
     * No range check; the value overwrites what was stored and the next get returns it.
     */
    public void setCacheProductionWorkflows(final int cacheProductionWorkflows)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_CACHE_PRODUCTION_WORKFLOWS_KEY,
                cacheProductionWorkflows);
        if (log.isDebugEnabled())
            log.debug("Production workflows cache config saved : " + cacheProductionWorkflows);
    }

    public int getCacheGlobalWorkflows()
    {
        final Integer cacheGlobalWorkflows =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY);
        return cacheGlobalWorkflows != null ? cacheGlobalWorkflows : DEFAULT_CACHE_GLOBAL_WORKFLOWS;
    }

    public void setCacheGlobalWorkflows(final int cacheGlobalWorkflows)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_CACHE_GLOBAL_WORKFLOWS_KEY,
                cacheGlobalWorkflows);
        if (log.isDebugEnabled())
            log.debug("Global workflows cache config saved : " + cacheGlobalWorkflows);
    }

    public int getCacheGlobalWorkflowNames()
    {
        final Integer cacheGlobalWorkflowNames =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY);
        return cacheGlobalWorkflowNames != null ? cacheGlobalWorkflowNames : DEFAULT_CACHE_GLOBAL_WORKFLOW_NAMES;
    }

    public void setCacheGlobalWorkflowNames(final int cacheGlobalWorkflowNames)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_CACHE_GLOBAL_WORKFLOW_NAMES_KEY,
                cacheGlobalWorkflowNames);
        if (log.isDebugEnabled())
            log.debug("Global workflow names cache config saved : " + cacheGlobalWorkflowNames);
    }

    public int getUserSearchMinCharacters()
    {
        // if the system property has value set, use that as the minimum
        if (!userSearchMinQueryPropChecked && !getMinQuerySysPropChecked())
        {
            // A set and parseable property overwrites whatever was stored through
            // setUserSearchMinCharacters.
            if ((System.getProperty(MIN_QUERY_SYS_PROP)) != null)
            {
                try
                {
                    String queryMinSysPropVal = System.getProperty(MIN_QUERY_SYS_PROP);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Minimum query length system property value is: " +
                                (queryMinSysPropVal != null ? queryMinSysPropVal : "null"));
                    }
                    setUserSearchMinCharacters(Integer.parseInt(queryMinSysPropVal));
                }
                catch (NumberFormatException nfe)
                {
                    // log the exception and continue with the stored or default value
                    log.error("Error parsing " + MIN_QUERY_SYS_PROP + " property.", nfe);
                }
            }
            // Marked done whether or not the property existed or parsed; a value such as "abc"
            // stores nothing yet still ends the checking.
            setMinQuerySysPropChecked();
        }

        final Integer userSearchMinCharacters =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY);
        // Values at or below the default are replaced by it: a stored 1 or 2 gives 2, a stored 5
        // gives 5, and a missing key gives 2. So setUserSearchMinCharacters(1) stores 1, but this
        // getter still reports 2.
        return userSearchMinCharacters != null && userSearchMinCharacters > DEFAULT_USER_SEARCH_MIN_CHARACTERS
                ? userSearchMinCharacters
                : DEFAULT_USER_SEARCH_MIN_CHARACTERS;
    }

    public void setUserSearchMinCharacters(final int userSearchMinCharacters)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_USER_SEARCH_MIN_CHARACTERS_KEY,
                userSearchMinCharacters);
        if (log.isDebugEnabled())
            log.debug("User search minimum character value saved : " + userSearchMinCharacters);
    }

    /**
     * The batch sizes follow the plain pattern: a missing key gives 100, and any stored int comes
     * back unchanged.
     */
    public int getDataExtractorBatchSize()
    {
        final Integer dataExtractorBatchSize =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_DATA_EXTRACTOR_BATCH_KEY);
        return dataExtractorBatchSize != null ? dataExtractorBatchSize : DEFAULT_DATA_EXTRACTOR_BATCH;
    }

    public int getExpirationJobBatchSize()
    {
        final Integer expirationJobBatchSize =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_EXPIRATION_JOB_BATCH_KEY);
        return expirationJobBatchSize != null ? expirationJobBatchSize : DEFAULT_EXPIRATION_JOB_BATCH;
    }

    public void setDataExtractorBatchSize(final int dataExtractorBatchSize)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_DATA_EXTRACTOR_BATCH_KEY,
                dataExtractorBatchSize);
        if (log.isDebugEnabled())
            log.debug("Data Extractor Batch size config saved : " + dataExtractorBatchSize);
    }

    public void setExpirationJobBatchSize(final int expirationJobBatchSize)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_EXPIRATION_JOB_BATCH_KEY,
                expirationJobBatchSize);
        if (log.isDebugEnabled())
            log.debug("Data Extractor Batch size config saved : " + expirationJobBatchSize);
    }

    public int getMaxHandledUsers()
    {
        final Integer maxHandledUsers =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_MAX_HANDLED_USERS_KEY);
        return maxHandledUsers != null ? maxHandledUsers : DEFAULT_MAX_HANDLED_USERS;
    }

    public void setMaxHandledUsers(final int maxHandledUsers)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_MAX_HANDLED_USERS_KEY,
                maxHandledUsers);
        if (log.isDebugEnabled())
            log.debug("Max Handled Users config saved : " + maxHandledUsers);
    }

    public int getMaxAllowedApproversToShow()
    {
        final Integer maxAllowedApprovers =
                (Integer) bandanaManager.getValue(bandanaContext, CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY);
        return maxAllowedApprovers != null ? maxAllowedApprovers : DEFAULT_MAX_ALLOWED_APPROVERS_TO_SHOW;
    }

    public void setMaxAllowedApproversToShow(final int maxAllowedApproversToShow)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_MAX_ALLOWED_APPROVERS_TO_SHOW_KEY,
                maxAllowedApproversToShow);
        if (log.isDebugEnabled())
            log.debug("Max Allowed Approvers to show config saved : " + maxAllowedApproversToShow);
    }

    public String getAdminImpersonatorsGroup()
    {
        final String groupName =
                (String) bandanaManager.getValue(bandanaContext, CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY);
        // Unlike the numeric settings the fallback is an empty string, so callers always get a
        // non-null name but can't tell an unset key from a stored empty one.
        return groupName != null ? groupName : "";
    }

    public void setAdminImpersonatorsGroup(final String groupName)
    {

        bandanaManager.setValue(bandanaContext,
                CONFIG_ADMIN_IMPERSONATORS_GROUP_KEY,
                groupName);
        if (log.isDebugEnabled())
            log.debug("Admin impersonator group config saved : " + groupName);
    }

    private boolean getMinQuerySysPropChecked()
    {
        // A missing key counts as not yet checked.
        Object obj = bandanaManager.getValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET);
        if (obj != null)
        {
            return (Boolean) obj;
        }
        return false;
    }

    private void setMinQuerySysPropChecked()
    {
        // Sets the persistent flag and then the in-memory one, so later calls in this JVM skip the
        // Bandana read through the short-circuit in getUserSearchMinCharacters.
        bandanaManager.setValue(bandanaContext, CONFIG_USER_SEARCH_MIN_CHARACTERS_SYS_PROP_SET, true);
        userSearchMinQueryPropChecked = true;
    }
}
