package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.bean.EntityObject;

/**
 * Contract shared by all implementations. Each update method has a one-argument form that behaves
 * as an action request and a two-argument form whose isActionRequest flag tells whether the call
 * comes from an Action (state transition, editing approvers) or from an event, job or automation.
 * Update and clear methods return a boolean instead of throwing, so callers must check it: false
 * means some property was not written or deleted. The two populator launchers only start a
 * DataExtractorPopulationTask and return its id. The population work itself runs later in the
 * background, so a returned id says nothing about whether any page was updated. Both launchers are
 * expensive and should only be called when needed. launchPopulatorTaskForSpace covers pages and
 * blog posts of one space and gathers nothing for a null space.
 * launchPopulatorTaskForNotPopulatedPages covers workflow pages whose stored global model version
 * differs from the current one.
 */
public interface DataExtractorManager {

    /***
     * For creating or updating at the same time all the Workflows content properties.
     * Behaves as an action request.
     *
     * @param entityObject The page to update/create content properties.
     * @return boolean: true if all of the properties were created or updated successfully.
     */
    boolean updateAllContentProperties(
            EntityObject entityObject
    );

    /***
     * For creating or updating at the same time all the Workflows content properties.
     *
     * @param entityObject The page to update/create content properties.
     * @param isActionRequest If method is called from an Action (state transition, editing approvers, etc.) Instead it's coming from an event, job, automation, etc.
     * @return boolean: true if all of the properties were created or updated successfully.
     */
    boolean updateAllContentProperties(
            EntityObject entityObject,
            boolean isActionRequest
    );

    /***
     * For creating or updating the content properties related to workflows in the page.
     * Behaves as an action request.
     *
     * @param entityObject The page to update/create the workflows content property.
     * @return boolean: true if the workflows content property was created or updated.
     */
    boolean updateWorkflowsContentProperties(
            EntityObject entityObject
    );

    /***
     * For creating or updating the content properties related to workflows in the page.
     *
     * @param entityObject The page to update/create the workflows content property.
     * @param isActionRequest If method is called from an Action (state transition, editing approvers, etc.) Instead it's coming from an event, job, automation, etc.
     * @return boolean: true if the workflows content property was created or updated.
     */
    boolean updateWorkflowsContentProperties(
            EntityObject entityObject,
            boolean isActionRequest
    );

    /***
     * For creating or updating the read&ack related content property of the page.
     * Behaves as an action request.
     *
     * @param entityObject The page to update/create the read&ack related content property.
     * @return boolean: true if the read&ack related content property was created or updated.
     */
    boolean updateReadAckContentProperties(
            EntityObject entityObject
    );

    /***
     * For creating or updating the read&ack related content property of the page.
     *
     * @param entityObject The page to update/create the read&ack related content property.
     * @param isActionRequest If method is called from an Action (state transition, editing approvers, etc.) Instead it's coming from an event, job, automation, etc.
     * @return boolean: true if the read&ack related content property was created or updated.
     */
    boolean updateReadAckContentProperties(
            EntityObject entityObject,
            boolean isActionRequest
    );

    /***
     * For creating or updating the Tasks content properties of the page.
     * Behaves as an action request.
     *
     * @param entityObject The page to update/create the tasks related content property.
     * @return boolean: true if the tasks related content property was created or updated.
     */
    boolean updateTasksContentProperties(
            EntityObject entityObject
    );

    /***
     * For creating or updating the Tasks content properties of the page.
     *
     * @param entityObject The page to update/create the tasks related content property.
     * @param isActionRequest If method is called from an Action (state transition, editing approvers, etc.) Instead it's coming from an event, job, automation, etc.
     * @return boolean: true if the tasks related content property was created or updated.
     */
    boolean updateTasksContentProperties(
            EntityObject entityObject,
            boolean isActionRequest
    );

    /***
     * For deleting all Workflows and Tasks content properties previously created in a page.
     *
     * @param entityObject The page to delete the content properties.
     * @return boolean: true if all of the properties were deleted successfully.
     */
    boolean clearAllContentProperties(EntityObject entityObject);

    /***
     * It is an expensive operation, and must be called only if needed to lower execution times.<br>
     * This method will populate all the Workflows Content Properties related to the pages and blog posts of a Space.<br>
     * If the space parameter is null, no pages are gathered.
     *
     * @param space The space to extract the Content Properties.
     * @return {@link LongRunningTaskId}: The id of the instance of {@link DataExtractorPopulationTask} which populates
     * the workflows Content Properties for the given space.
     */
    LongRunningTaskId launchPopulatorTaskForSpace(Space space);

    /***
     * It is an expensive operation, and must be called only if needed to lower execution times.<br>
     * This method will populate all the pages with Comala Document Management workflows,
     * that are not yet updated to the current global content property model version.<br>
     * This method will launch a {@link DataExtractorPopulationTask} in background for batch processing.
     *
     * @return {@link LongRunningTaskId}: The id of the instance of {@link DataExtractorPopulationTask} which populates
     * the workflows Content Properties.<br>
     */
    LongRunningTaskId launchPopulatorTaskForNotPopulatedPages();
}
