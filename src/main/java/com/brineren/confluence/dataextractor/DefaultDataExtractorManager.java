/*
 * Keeps JSON content properties describing a page's workflows, read/ack data and tasks in step
 * with the page, and fills them in bulk through background tasks. Every update first checks that
 * the entity is an AbstractPage; a page with neither a production nor an ad hoc workflow has all
 * its properties deleted instead. Writes and deletes run inside impersonatedOperation, which swaps
 * the thread's authenticated user for one holding edit permission on the page and restores it
 * afterwards. createOrUpdateContentProperties handles the requested groups in list order, stops at
 * the first failing group, and writes the global model version last. The two launch methods start
 * a DataExtractorPopulationTask fed either by a fixed set of ids from one space or by a supplier
 * that pages through a CQL search.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.querylang.exceptions.InvalidDynamicFieldQueryException;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.dataextractor.extractor.WorkflowsPropertyExtractor;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.version.GlobalContentPropertyModelVersion;
import com.brineren.confluence.readack.dataextractor.ReadAckPropertyExtractor;
import com.brineren.confluence.tasks.extractor.TaskPropertyExtractor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultDataExtractorManager implements DataExtractorManager, ApplicationContextAware, InitializingBean {
    // Class fields
    // Utilities
    private static final Logger log = LoggerFactory.getLogger(DefaultDataExtractorManager.class);

    // CQL Queries
    private static final int CQL_PENDING_PAGES_BATCH = 200;
    /**
     * Matches content flagged as having a workflow whose comalaworkflowsglobalmodelversion
     * property differs from the current model version constant; updateGlobalModelVersion writes
     * that same property key.
     */
    private static final String CQL_PENDING_PAGES_QUERY = "awphasworkflow=true AND content.property[comalaworkflowsglobalmodelversion].version!="
            + GlobalContentPropertyModelVersion.CONTENT_PROPERTY_MODEL_VERSION;
    /**
     * Expansion requested on each search result; getPageIds reads only the id of each result.
     */
    private static final String CQL_PENDING_PAGES_EXPAND = "metadata.properties.comalaworkflows";

    // Number of retries and pause in ms between retries of the pending pages search
    private static final int CQL_PENDING_PAGES_POPULATOR_RETRIES = 5;
    /**
     * With 5 retries and 10000 ms between them, one batch request is attempted up to six times and
     * waits up to 50 seconds in total before cqlSearchContentWithRetries gives up and returns
     * null.
     */
    private static final int CQL_PENDING_PAGES_POPULATOR_LAPSE = 10000;

    // Injected depencencies
    private ApplicationContext applicationContext;
    protected final AdhocWorkflowManager adhocWorkflowManager;
    protected final WorkflowContainerManager workflowContainerManager;
    protected final ContentService contentService;
    /**
     * Supplies the full workflows model for a page, serializes its parts, and provides the JSON
     * for the current workflows and global model versions.
     */
    protected final WorkflowsPropertyExtractor workflowsPropertyExtractor;
    protected final PermissionManager permissionManager;
    protected final LongRunningTaskManager longRunningTaskManager;
    protected final CQLSearchService cqlSearchService;
    protected final PageManager pageManager;
    protected final TransactionTemplate transactionTemplate;
    protected final AccessModeService accessModeService;
    protected final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    // Looked up from the application context in afterPropertiesSet.
    protected ReadAckPropertyExtractor readAckPropertyExtractor;
    protected TaskPropertyExtractor taskPropertyExtractor;

    /**
     * Performs every property write and delete in this class; each call reports success as a
     * boolean that the callers combine.
     */
    protected JsonContentPropertyService jsonContentPropertyService;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;

    // Constructor
    public DefaultDataExtractorManager(AdhocWorkflowManager adhocWorkflowManager,
                                       WorkflowContainerManager workflowContainerManager,
                                       ContentService contentService,
                                       WorkflowsPropertyExtractor workflowsPropertyExtractor,
                                       PermissionManager permissionManager,
                                       LongRunningTaskManager longRunningTaskManager,
                                       CQLSearchService cqlSearchService,
                                       PageManager pageManager,
                                       TransactionTemplate transactionTemplate,
                                       AccessModeService accessModeService,
                                       WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                       JsonContentPropertyService jsonContentPropertyService,
                                       ContentPermissionManager contentPermissionManager,
                                       UserAccessor userAccessor,
                                       GroupManager groupManager
    ) {
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.contentService = contentService;
        this.workflowsPropertyExtractor = workflowsPropertyExtractor;
        this.permissionManager = permissionManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.jsonContentPropertyService = jsonContentPropertyService;
        this.contentPermissionManager = contentPermissionManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
    }

    // Methods

    @Override
    public void afterPropertiesSet() {
        // Both extractors stay null until this runs; Spring calls setApplicationContext before
        // afterPropertiesSet, so applicationContext is set by the time these lookups happen.
        readAckPropertyExtractor = applicationContext.getBean("readAckPropertyExtractor", ReadAckPropertyExtractor.class);
        taskPropertyExtractor = applicationContext.getBean("taskPropertyExtractor", TaskPropertyExtractor.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored only so afterPropertiesSet can look up the two extractors by bean name.
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean updateAllContentProperties(EntityObject entityObject, boolean isActionRequest) {
		// Passes every group key from JsonContentPropertiesKeys; groups after the first failing
		// one are not written, and the global model version is written only when all succeed.
		return updateContentProperties(entityObject, JsonContentPropertiesKeys.getGroupsOfJsonCPs(), isActionRequest);
	}

    @Override
    public boolean updateWorkflowsContentProperties(EntityObject entityObject, boolean isActionRequest) {
        // The single-group methods differ only in the key, which must match a case in
        // doUpdateMethodForKey or the update returns false.
        return updateContentProperties(entityObject, Collections.singletonList("workflows"), isActionRequest);
    }

    @Override
    public boolean updateReadAckContentProperties(EntityObject entityObject, boolean isActionRequest) {
        return updateContentProperties(entityObject, Collections.singletonList("readacks"), isActionRequest);
    }

    @Override
    public boolean updateTasksContentProperties(EntityObject entityObject, boolean isActionRequest) {
        return updateContentProperties(entityObject, Collections.singletonList("tasks"), isActionRequest);
    }

    /***
     * This method delete all the content properties related to the EntityObject despite of if
     * it has or not workflow content properties.
     * */
    @Override
    public boolean clearAllContentProperties(EntityObject entityObject) {
        // Anything that is not an AbstractPage is rejected with false and no property is touched.
        if (!isPage(entityObject)) {
            return false;
        }

        AbstractPage abstractPage = (AbstractPage) entityObject;
        // Deletion also needs a user with edit permission on the page; when none is found nothing
        // is deleted and false is returned.
        return impersonatedOperation(abstractPage, () -> clearAllContentPropertiesInternal(abstractPage));
    }

    protected boolean updateContentProperties(EntityObject entityObject, List<String> keys, boolean isActionRequest) {
        if (!isPage(entityObject)) {
            return false;
        }

        AbstractPage abstractPage = (AbstractPage) entityObject;
        // If there is no workflow at all, we must be sure to remove all the content properties related.
        if (!hasWorkflows(abstractPage)) {
            // Goes through the public clear method, which runs the deletion under impersonation,
            // so a page that lost its last workflow ends with no workflow properties at all rather
            // than stale ones.
            return clearAllContentProperties(abstractPage);
        }

        // The callback receives entityObject, which is the same instance as abstractPage.
        return impersonatedOperation(abstractPage, () -> createOrUpdateContentProperties(entityObject, keys, isActionRequest));
    }

    protected boolean clearAllContentPropertiesInternal(AbstractPage page) {
        // Starts true and stays true only if every delete succeeds.
        boolean success = true;
        // Deletes every known key, not only the groups the caller asked to update.
        for (String cp : JsonContentPropertiesKeys.getAllJsonCPs()) {
            // The delete call sits before && so a failed delete does not short-circuit the
            // remaining ones; each key is always attempted.
            success = jsonContentPropertyService.delete(page, cp) && success;
        }

        return success;
    }

    private boolean isPage(EntityObject entityObject) {
        return entityObject instanceof AbstractPage;
    }

    // Making the operation by impersonating a user with edit permissions over the page.
    private boolean impersonatedOperation(AbstractPage abstractPage, Callable<Boolean> callback) {
        // Captured before any change so the finally block can put back exactly this user, which is
        // null on threads with no authenticated user.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean success = false;

        ConfluenceUser impersonator = getUserForImpersonationWithEditPermission(abstractPage);

        // Without a user with edit permissions over the page, the whole execution must be stopped.
        if (impersonator == null) {
            log.warn("Workflows Content Properties cannot be updated/created/deleted in " + abstractPage + " because no valid user was found with edit permissions over it.");
            return false;
        }

        // equals is called on the non-null impersonator, so a null current user counts as
        // different and triggers impersonation.
        boolean doImpersonation = !impersonator.equals(currentUser);
        try {
            if (doImpersonation) {
                AuthenticatedUserThreadLocal.set(impersonator);
            }

            // Any exception from the callback is logged below and leaves success false.
            success = callback.call();
        } catch (Exception e) {
            log.error("Error during callback execution", e);
        } finally {
            // Restored in finally so the impersonator never stays on the thread after the
            // callback, even when it throws; without this, later work on the same thread would run
            // as the impersonated user.
            if (doImpersonation) {
                AuthenticatedUserThreadLocal.set(currentUser);
            }
        }

        return success;
    }

    /**
     * Candidates are tried in order: current user, page's last modifier, page's creator, users
     * named in the page's edit restrictions, and, only when no user is authenticated on the
     * thread, members of the configured admin impersonators group. The first with edit permission
     * wins. Example: a background job with no current user, on a page whose last modifier lost
     * edit rights but whose creator kept them, gets the creator.
     */
    private ConfluenceUser getUserForImpersonationWithEditPermission(AbstractPage abstractPage) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The current user is used first when it has edit permissions
        if (currentUser != null && isUserAllowedToImpersonate(currentUser, abstractPage, "current user")) {
            return currentUser;
        }

        if (isUserAllowedToImpersonate(abstractPage.getLastModifier(), abstractPage, "page's last modifier")) {
            return abstractPage.getLastModifier();
        }

        if (isUserAllowedToImpersonate(abstractPage.getCreator(), abstractPage, "page's creator")) {
            return abstractPage.getCreator();
        }

        // We didn't managed to find a valid user searching by page's contributors, searching via restrictions
        ConfluenceUser restrictionsUser = getUserWithEditPermission(abstractPage);
        if (restrictionsUser != null) {
            return restrictionsUser;
        }

        // We didn't managed to find a valid user via page's restrictions either.
        if (currentUser == null) {
            String groupName = workflowAdvancedConfigurationManager.getAdminImpersonatorsGroup();
            // A null or empty configured group name ends the search with null.
            if (groupName == null || groupName.isEmpty()) {
                log.warn("This thread job has not user set. Some the content properties operations might fail. Use Comala Document Management advance setting for 'Workflow action impersonation user group' to set up a group of user/s with permissions");
                return null;
            }

            try {
                Group group = groupManager.getGroup(groupName);
                log.debug("Using group: '" + groupName + "' to obtain a valid user to impersonate the operation.");
                // Members are tried in the order the group manager returns them; if none has edit
                // permission the loop ends and the final return gives null.
                for (String username : groupManager.getMemberNames(group)) {
                    ConfluenceUser user = userAccessor.getUserByName(username);
                    if (isUserAllowedToImpersonate(user, abstractPage, "admin from config")) {
                        return user;
                    }
                }
            } catch (EntityException e) {
                log.error("There was an exception trying to resolve group: " + groupName, e);
                return null;
            }
        }

        return null;
    }

    private boolean isUserAllowedToImpersonate(ConfluenceUser confluenceUser, AbstractPage page, String tag) {
        // One edit permission check used for every candidate; the tag only labels the debug
        // message.
        boolean result = permissionManager.hasPermission(confluenceUser, Permission.EDIT, page);
        log.debug("User '" + confluenceUser + "' as " + tag + ", has " + (result ? "" : "no ") + "edit permissions over '" + page + "'" + (result ? " and will be temporarily used for impersonation." : ""));
        return result;
    }

    private ConfluenceUser getUserWithEditPermission(AbstractPage page) {
        // Only the user keys of each edit restriction set are read, and each such user is still
        // rechecked with the full permission check before being chosen.
        List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(page, "Edit");
        log.debug("The actual user '" + AuthenticatedUserThreadLocal.get() + "' and none of the contributors of the page " + page + " have edit permission. We will search for a user with edit permissions to be able to execute the update/create/delete of the Workflows Content Properties");
        for (ContentPermissionSet permissionSet : permissionSets) {
            for (UserKey userKey : permissionSet.getUserKeys()) {
                ConfluenceUser user = userAccessor.getUserByKey(userKey);
                if (permissionManager.hasPermission(user, Permission.EDIT, page)) {
                    log.debug("'" + user + "' has edit permissions on the page " + page + ". Using it to impersonate the operation");
                    return user;
                }
            }
        }

        log.debug("No user found with edit permission.");
        return null;
    }

    private boolean hasWorkflows(AbstractPage page) {
        // A page counts as having workflows if it has either a production workflow or an ad hoc
        // workflow.
        return workflowContainerManager.hasProductionWorkflows(page) || adhocWorkflowManager.hasWorkflow(page);
    }

    protected boolean createOrUpdateContentProperties(EntityObject entityObject, List<String> keys, boolean isActionRequest) {
        AbstractPage page = (AbstractPage) entityObject;
        int index = 0;
        boolean success = true;
        String key = "";
        try {
            // Fetches the API Content for the page id with no expansions; every property write
            // below takes both the page and this Content.
            Content content =
                    contentService.find(new Expansion[0]).withId(page.getContentId())
                            .fetchOrNull();
            if (content == null) {
                log.warn("There is no content belonging to " + page + ". Is not possible to attach any workflows content property data.");
                return false;
            }

            // Select which groups of content properties update by passing a list of JsonGroupKeys
            while (success && index < keys.size()) {
                key = keys.get(index++);
                success = doUpdateMethodForKey(page, content, key, isActionRequest);
            }

            // Written only after all requested groups succeed, so a page whose groups failed keeps
            // an outdated or absent global version and stays matched by the pending-pages query.
            if (success) {
                success = updateGlobalModelVersion(page, content);
            }

            if (!success) {
                log.warn("properties creating / update failed when processing the key:"+key+", of page:"+page);
            }
        } catch (Exception e) {
            // Any exception turns into false; key names the group in progress, or is empty if the
            // failure came before the first group.
            log.error("Problems saving " + key + " associated to " + page, e);
            return false;
        }

        return success;
    }

    // Tying a jsonGroupKey with it's correct update method with a switch construct
    private boolean doUpdateMethodForKey(AbstractPage page, Content content, String key, boolean isActionRequest) {
        // An unrecognised key returns false, which ends the loop in
        // createOrUpdateContentProperties.
        switch (key) {
            case "workflows":
                return updateWorkflowsContentProperties(page, content, isActionRequest);

            case "readacks":
                return updateReadAckContentProperties(page, content);

            case "tasks":
                return updateTasksContentProperties(page, content);

            default:
                return false;
        }

    }

    private boolean updateGlobalModelVersion(AbstractPage page, Content content)
    {
        // The stored version is what CQL_PENDING_PAGES_QUERY compares against the current model
        // version constant.
        String globalModelVersionJson = workflowsPropertyExtractor.getCurrentGlobalModelVersionJson();
        return jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowsglobalmodelversion", globalModelVersionJson);
    }

    private boolean updateReadAckContentProperties(AbstractPage page, Content content)
    {
        String jsonString = readAckPropertyExtractor.getJsonOf(page);
        // Stored under the property key "readack", while the group key that selects this method is
        // "readacks".
        return jsonContentPropertyService.updateOrCreate(page, content, "readack", jsonString);
    }

    private boolean updateTasksContentProperties(AbstractPage page, Content content) {
        String taskContentPropertyAsJson = taskPropertyExtractor.getJsonOf(page);
        // Both writes always run because each result is kept in its own variable; the method is
        // true only if both succeed.
        boolean successfulPropertyUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowstasks", taskContentPropertyAsJson);
        boolean successfulModelUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowstaskscurrentmodelversion", taskPropertyExtractor.getCurrentTaskModelVersionJson());

        return successfulModelUpdate && successfulPropertyUpdate;
    }

    private boolean updateWorkflowsContentProperties(AbstractPage page, Content content, boolean isActionRequest) {
        // isActionRequest is handed to the extractor, which builds the model differently for
        // action and non-action calls.
        FullWorklfowsContentPropertyModel fwcpModel = workflowsPropertyExtractor.getFullWorkflowsContentPropertyModel(page, isActionRequest);
        // Without a model there is nothing to store.
        if (fwcpModel == null) {
            log.warn("Could not update workflows content properties because page " + page.getIdAsString() + " doesn't contain workflow with states");
            return false;
        }

        // Nine properties are written; each later call is placed before && so every write runs
        // even after an earlier failure, and the result is true only when all nine succeed.
        boolean successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflows", workflowsPropertyExtractor.serialize(fwcpModel.workflowsContentPropertyModel));
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowsapprovals", workflowsPropertyExtractor.serialize(fwcpModel.approvals)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowsapprovedapprovals", workflowsPropertyExtractor.serialize(fwcpModel.approvedApprovals)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowspendingapprovals", workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovals)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowsrejectedapprovals", workflowsPropertyExtractor.serialize(fwcpModel.rejectedApprovals)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowspendingapprovers", workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovers)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowsfinishedapprovers", workflowsPropertyExtractor.serialize(fwcpModel.finishedApprovers)) && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworkflowslastfinalversionapprovers", workflowsPropertyExtractor.serialize(fwcpModel.lastFinalVersionApprovers)) && successfulUpdate;
        // The model version is written under "comalaworflowscurrentmodelversion", spelled as it
        // stands here; readers must use this exact key.
        successfulUpdate = jsonContentPropertyService.updateOrCreate(page, content, "comalaworflowscurrentmodelversion", workflowsPropertyExtractor.getCurrentWorkflowsModelVersionJson()) && successfulUpdate;

        return successfulUpdate;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForSpace(Space space) {
        log.debug("Pages and blog posts retrieval start");
        Set<Long> pagesAndBlogsIds = new HashSet<Long>();
        // A null space gives an empty id set, yet a task is still built and started.
        if (space != null) {
            // Pages and blog posts go into one set, so an id seen twice is kept once.
            pageManager.getPages(space, true).forEach(page -> pagesAndBlogsIds.add(page.getId()));
            pageManager.getBlogPosts(space, true).forEach(blogPost -> pagesAndBlogsIds.add(blogPost.getId()));
        }
        log.debug("Total number of pages and blog posts found in space "+ ((space != null) ? space.getKey() : null) +": " + pagesAndBlogsIds.size());

        // Generating the LRT
        LongRunningTask task = DataExtractorPopulationTask.fromDeps(transactionTemplate,
                this,
                pageManager,
                accessModeService,
                workflowAdvancedConfigurationManager).setPageIds(pagesAndBlogsIds);

        // Started on behalf of the thread's current user, which may be null.
        return longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }

    /**
     * On any exception it sleeps and recurses with one fewer retry; after the last retry it logs
     * and returns null. Example: a request that always fails with retries 5 makes six attempts
     * with five sleeps, then returns null. An interrupted sleep restores the interrupt flag and
     * returns null without further attempts.
     */
    private PageResponse<Content> cqlSearchContentWithRetries(int offset, int retries) {
        PageResponse<Content> results = null;
        try {
            results =
                    cqlSearchService.searchContent(CQL_PENDING_PAGES_QUERY, new SimplePageRequest(offset, CQL_PENDING_PAGES_BATCH), ExpansionsParser.parse(CQL_PENDING_PAGES_EXPAND));
        } catch (Exception ex) {
            if (retries > 0) {
                try {
                    Thread.sleep(CQL_PENDING_PAGES_POPULATOR_LAPSE);
                    return cqlSearchContentWithRetries(offset, retries - 1);
                } catch (InterruptedException iex) {
                    log.error(iex.getMessage());
                    Thread.currentThread().interrupt();
                }
            } else {
                // Invalid-query errors after all retries are logged only at debug level; other
                // errors are logged as errors.
                if (ex instanceof InvalidDynamicFieldQueryException || ex instanceof BadRequestException) {
                    log.debug("After all retries, invalid query happened", ex);
                } else {
                    log.error(ex.getMessage());
                }
            }
        }
        return results;
    }

    /**
     * Pages through the pending-pages query 200 results at a time. Example: 450 matches are read
     * at offsets 0, 200 and 400, and the third response reports no more. A null response, meaning
     * the search failed after all retries, ends the loop and returns the ids gathered so far.
     */
    private Set<Long> getPageIds() {
        log.debug("Starting getting pageIds");
        int offset = 0;
        Set<Long> pageIds = new HashSet<>();
        PageResponse<Content> results;

        do {
            results = cqlSearchContentWithRetries(offset, CQL_PENDING_PAGES_POPULATOR_RETRIES);

            if (results != null) {
                Iterator<Content> iter = results.getResults().iterator();
                while (iter.hasNext()) {
                    Content content = iter.next();
                    // Ids go into a set, so a page returned in two batches is counted once.
                    pageIds.add(content.getId().asLong());
                }
            }

            // The offset advances by the full batch size whatever number of results came back.
            offset += CQL_PENDING_PAGES_BATCH;
        } while (results != null && results.hasMore());


        log.debug("Finished getting pageIds, " + pageIds.size() + " ids have been gathered");
        return pageIds;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForNotPopulatedPages() {
        log.debug("Launching population task");
        // Generating the LRT
        LongRunningTask task = DataExtractorPopulationTask.fromDeps(transactionTemplate,
                this,
                pageManager,
                accessModeService,
                workflowAdvancedConfigurationManager).setPageIdSupplier(this::getPageIds);
        // Getting the ID of the generated LRT
        return longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
    }

    @Override
    public boolean updateWorkflowsContentProperties(EntityObject entityObject) {
        // The one-argument overloads always treat the call as an action request by passing true.
        return updateWorkflowsContentProperties(entityObject, true);
    }

    @Override
    public boolean updateReadAckContentProperties(EntityObject entityObject) {
        return updateReadAckContentProperties(entityObject, true);
    }

    @Override
    public boolean updateTasksContentProperties(EntityObject entityObject) {
        return updateTasksContentProperties(entityObject, true);
    }

    @Override
    public boolean updateAllContentProperties(EntityObject entityObject) {
        return updateAllContentProperties(entityObject, true);
    }
}
