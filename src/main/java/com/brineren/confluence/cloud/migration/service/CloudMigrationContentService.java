/*
 * Declares the content operations used to prepare spaces for cloud migration. They find pages with
 * active workflows, read and write the per-space CSV attach status, attach a page's activity CSV,
 * and list workflow restriction records for given spaces.
 */
package com.brineren.confluence.cloud.migration.service;

import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.List;

public interface CloudMigrationContentService {

    public List<Long> getPagesWithWorkflow(final Long spaceId);
    public List<ContentActivityCSVWorkflowRecord> getSpacesWithNoCSVAttachments(List<String> spaceKeys);
    public AttachActivityTaskRecord getStatus(final String spaceKey);
    public void setStatus(final String spaceKey, final AttachActivityTaskRecord status);
    public void attachCsvToPage(final long pageId);
    public List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(final List<String> spaceKeys);
}
