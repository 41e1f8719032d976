/*
 * Implements the migration content operations on top of the Confluence page, space and attachment
 * managers and the workflow plugin's accessors. getPagesWithWorkflow reads a space's workflow
 * activity records and keeps the page ids that hasWorkflowActive accepts. The per-space attach
 * status is held by attachCSVAccessor, written through setStatus and read by getStatus and
 * getSpacesWithNoCSVAttachments. attachCsvToPage builds an activity report for one page, renders
 * it as CSV and saves it as a new attachment on that page. getContentWithRestrictions merges four
 * restriction queries inside one read-only transaction.
 */
package com.brineren.confluence.cloud.migration.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.cloud.migration.accessor.AttachActivityAccessor;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.accesor.ContentRestrictionWorkflowRecordAccessor;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvServiceImpl;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCloudMigrationContentService implements CloudMigrationContentService {

    private static final Logger log = LoggerFactory.getLogger(DefaultCloudMigrationContentService.class);

    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    /**
     * Source of the per-space attach status that getStatus and setStatus pass through.
     */
    private final AttachActivityAccessor attachCSVAccessor;
    private final ActivityManager activityManager;
    private final AttachmentManager attachmentManager;
    private final PageActivityCsvServiceImpl pageActivityCsvService;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final WorkflowContainerManager workflowContainerManager;
    private final StateService stateService;
    private final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor;

    public DefaultCloudMigrationContentService(
            final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor, final PageManager pageManager,
            final SpaceManager spaceManager, final AttachActivityAccessor attachCSVAccessor,
            final ActivityManager activityManager, final AttachmentManager attachmentManager,
            final PageActivityCsvServiceImpl pageActivityCsvService,
            final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor,
            final ReadWriteTransactionService readWriteTransactionService, final AdhocWorkflowManager adhocWorkflowManager,
            final WorkflowContainerManager workflowContainerManager, final StateService stateService) {

        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.pageManager = pageManager;
        this.spaceManager =spaceManager;
        this.attachCSVAccessor = attachCSVAccessor;
        this.activityManager = activityManager;
        this.attachmentManager = attachmentManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.contentRestrictionWorkflowRecordAccessor = contentRestrictionWorkflowRecordAccessor;
        this.readWriteTransactionService = readWriteTransactionService;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.stateService = stateService;
    }

    @Override
    public List<Long> getPagesWithWorkflow(final Long spaceId) {
        // One id is produced per activity record and nothing deduplicates them, so a page that
        // appears in several records appears that many times in the result.
        final List<PageActivityRecord> allWorkflowActivity = workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(spaceId);

        return allWorkflowActivity.stream()
                .map(PageActivityRecord::getPageId)
                .filter(this::hasWorkflowActive)
                .collect(Collectors.toList());
    }

    @Override
    public List<ContentActivityCSVWorkflowRecord> getSpacesWithNoCSVAttachments(final List<String> spaceKeys) {
        // The whole loop shares one read-only transaction for every status read and space lookup.
        return readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            final List<ContentActivityCSVWorkflowRecord> records = new ArrayList<>();

            spaceKeys.forEach(spaceKey -> {
                final AttachActivityTaskRecord activityTaskRecord = getStatus(spaceKey);
                // Calling equals on the COMPLETED constant lets a null status count as not
                // completed instead of throwing. Every status other than COMPLETED makes the space
                // a candidate.
                if(!AttachActivityTaskStatus.COMPLETED.equals(activityTaskRecord.getStatus())) {
                    final Space space = spaceManager.getSpace(spaceKey);
                    // Keys with no matching space are dropped, so the result can be shorter than
                    // spaceKeys. Example: key A is COMPLETED, B is not completed and exists, and C
                    // is not completed with no space; only B yields a record.
                    if(space != null) {
                        records.add(new ContentActivityCSVWorkflowRecord(spaceKey, space.getName(), activityTaskRecord.getStatus()));
                    }
                }
            });
            return records;
        });
    }

    @Override
    public AttachActivityTaskRecord getStatus(final String spaceKey) {
        return attachCSVAccessor.getStatus(spaceKey);
    }

    /**
     * The status written here is what getSpacesWithNoCSVAttachments later reads to decide which
     * spaces still need a CSV.
     */
    @Override
    public void setStatus(final String spaceKey, final AttachActivityTaskRecord status) {
        attachCSVAccessor.setStatus(spaceKey, status);
    }

    @Override
    public void attachCsvToPage(final long pageId) {
        try {
            // The page is loaded once, and the same instance is used both to generate the CSV and
            // to receive the attachment.
            final AbstractPage page = pageManager.getAbstractPage(pageId);
            final String csv = generateCsv(page);
            addCsvAsAttachmentToPage(page, csv);
        } catch (Exception e) {
            // Any failure, including the IOException from saving, is rethrown as a
            // RuntimeException with the original as its cause, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> getContentWithRestrictions(final List<String> spaceKeys) {
        return readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            final List<ContentRestrictionWorkflowRecord> contentRestrictionWorkflowRecordList = new ArrayList<>();

            // The four result lists are appended in the order of these calls. A record returned by
            // more than one query is kept each time.
            contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentRestrictionSpaceWorkflows(spaceKeys));
            contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentRestrictionWorkflows(spaceKeys));
            contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentInheritedRestrictionSpaceWorkflows(spaceKeys));
            contentRestrictionWorkflowRecordList.addAll(contentRestrictionWorkflowRecordAccessor.findAllContentInheritedRestrictionWorkflows(spaceKeys));

            return contentRestrictionWorkflowRecordList;
        });

    }

    /**** PRIVATE METHODS ****/

    private void addCsvAsAttachmentToPage(final AbstractPage page, final String csv) throws IOException {
        // A local formatter avoids sharing SimpleDateFormat, which is not thread-safe, between
        // calls.
        final SimpleDateFormat dateFormatterForFileName = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        // The name joins the page id, the time to the second and eight random letters, then the .csv
        // extension. The letters keep two exports of one page in the same second from sharing a name.
        final String fileName = "page_activity_" + page.getId() + "_" + dateFormatterForFileName.format(new Date()) + "_" + RandomStringUtils.random(8, true, false) + ".csv";

        // The attachment's creator is the user bound to the current request thread.
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // The size comes from getBytes() with the platform default charset, the same call that
        // fills the stream below, so the declared size matches the stored bytes.
        final Attachment attachment = new Attachment(fileName, "text/csv", csv.getBytes().length, "");
        attachment.setCreator(confluenceUser);
        attachment.setCreationDate(new Date());
        attachment.setLastModificationDate(new Date());
        attachment.setContainer(page);

        // Passing null as the previous version saves the file as a brand-new attachment rather
        // than a new version of an existing one.
        attachmentManager.saveAttachment(attachment, null, new ByteArrayInputStream(csv.getBytes()));
        // Adding the attachment after the save keeps the in-memory page's attachment list in step
        // with what was stored.
        page.addAttachment(attachment);
    }

    private String generateCsv(final AbstractPage page) {
        final ActivityReportOptions exportOptions = new ActivityReportOptions(false, false, false, false, false, false, Integer.MAX_VALUE);
        final List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(page, exportOptions);

        // The report entries and the page go to the CSV service with skipOtherVersion set to
        // false. The string it returns is the exact content that attachCsvToPage stores.
        return this.pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page, PageActivityCsvConfig.builder().skipOtherVersion(false).build());
    }

    private boolean hasWorkflowActive(final Long pageId) {
        final AbstractPage page = pageManager.getAbstractPage(pageId);
        log.debug("Checking if page {} has active workflow...",  pageId);
        final boolean hasPageWorkflow = adhocWorkflowManager.hasWorkflow(page);
        final boolean hasSpaceWorkflow = workflowContainerManager.hasProductionWorkflows(page);
        // A null state means the page has no current workflow state, which matters only for the
        // space-workflow case below.
        final State currentState = stateService.getCurrentState(page);

        log.debug("Has page workflow {}, has space workflow {}, current state {}", hasPageWorkflow, hasSpaceWorkflow, currentState != null ? currentState.getName() : null);
        // && binds tighter than ||, so this reads (hasSpaceWorkflow && currentState != null) ||
        // hasPageWorkflow. A page workflow alone is enough, while a space workflow counts only
        // when there is a current state. Example: space workflow true, state null and page
        // workflow false gives false.
        return hasSpaceWorkflow && currentState != null || hasPageWorkflow;
    }
}
