/*
 * Answers pre-flight checks for a list of space keys by delegating to the cloud migration content
 * service. One check returns restriction records, the other returns activity CSV records for
 * content without a CSV attachment.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

public class ValidatePreFlightCheckUseCase implements ValidatePreFlightCheck {

    private final DefaultCloudMigrationContentService defaultCloudMigrationContentService;

    public ValidatePreFlightCheckUseCase(DefaultCloudMigrationContentService defaultCloudMigrationContentService) {
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    }

    /**
     * Passes the space keys through unchanged and returns the service's restriction records as
     * they are.
     */
    @Override
    public List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(List<String> spaceKeys) {
        return defaultCloudMigrationContentService.getContentWithRestrictions(spaceKeys);
    }

    /**
     * Delegates to getSpacesWithNoCSVAttachments, whose result is typed as content activity CSV
     * records.
     */
    @Override
    public List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys) {
         return defaultCloudMigrationContentService.getSpacesWithNoCSVAttachments(spaceKeys);
    }
}
