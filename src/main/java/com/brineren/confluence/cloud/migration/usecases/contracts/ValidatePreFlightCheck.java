package com.brineren.confluence.cloud.migration.usecases.contracts;

import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

/**
 * Queries behind the pre-migration checks. Both take the space keys of the planned containers, and
 * a non-empty result turns the matching check into a warning.
 */
public interface ValidatePreFlightCheck {

    /**
     * Retrieves the list of content that contain restrictions.
     *
     * @param spacesKeys containing the spaceKeys.
     * @return list of {@link ContentRestrictionWorkflowRecord}.
     */
    List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spacesKeys);

    /**
     * Retrieves a list of Spaces that don't have a CSV File as Attachment.
     *
     * @param spaceKeys containing the keys.
     * @return list of {@link ContentActivityCSVWorkflowRecord}.
     */
    List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys);
}
