/*
 * Builds the upgrade overview for every space that has workflow activity, and reads, saves and
 * packages each space's pre-check. getUpgradeData loads all activity records once and maps each
 * one to a space upgrade with its stored pre-check attached. From the same records it derives
 * totals, the highest and median page counts, the number of checked spaces and the document
 * activity entry total for the metadata. Pre-checks move between stored records and domain models
 * through a mapper built in the constructor. The support file zips a space's data folder under a
 * timestamped name.
 */
package com.brineren.confluence.documentActivity.upgrade.service;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.SpacePreCheckAccessor;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.SpaceUpgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.Upgrade;
import com.brineren.confluence.documentActivity.upgrade.entity.domain.UpgradeMetadata;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.PreCheckMapper;
import com.brineren.confluence.documentActivity.upgrade.service.mapper.SpaceUpgradeMapper;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;
import com.brineren.confluence.workflow.analytics.UpgradeStatsGatherer;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DocumentActivityUpgradeServiceImpl implements DocumentActivityUpgradeService {

    /**
     * Second-precision pattern used only in support zip names; DateTimeFormatter is immutable and
     * thread-safe, so one instance serves all calls.
     */
    private final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private final WorkflowsActivityRecordAccessor workflowsActivityAccessor;
    private final SpacePreCheckAccessor spacePreCheckAccessor;
    private final SpaceUpgradeMapper spaceUpgradeMapper;
    private final PreCheckMapper preCheckMapper;
    private final SpaceManager spaceManager;

    private final UpgradeStatsGatherer upgradeStatsGatherer;

    /**
     * The page manager and long-running task manager are not kept as fields; they only feed the
     * two mappers built below.
     */
    public DocumentActivityUpgradeServiceImpl(
            WorkflowsActivityRecordAccessor workflowsActivityAccessor,
            SpacePreCheckAccessor spacePreCheckAccessor,
            SpaceManager spaceManager,
            PageManager pageManager,
            LongRunningTaskManager longRunningTaskManager,
            UpgradeStatsGatherer upgradeStatsGatherer) {
        this.workflowsActivityAccessor = workflowsActivityAccessor;
        this.spacePreCheckAccessor = spacePreCheckAccessor;
        this.spaceManager = spaceManager;
        this.upgradeStatsGatherer = upgradeStatsGatherer;

        spaceUpgradeMapper = new SpaceUpgradeMapper(spaceManager, pageManager);
        preCheckMapper = new PreCheckMapper(longRunningTaskManager);
    }


    @Override
    public Upgrade getUpgradeData() {
        // Stays null when the accessor returns null, so the returned Upgrade then carries a null
        // list and metadata holding only the total space count.
        List<SpaceUpgrade> spaceUpgrades = null;
        UpgradeMetadata upgradeMetadata = new UpgradeMetadata();

        List<WorkflowActivityRecord> spaceWorkflowActivities = workflowsActivityAccessor.findAllWorkflowActivity();

        if (spaceWorkflowActivities != null) {
            // Null records are dropped before mapping; the collected list keeps the records' order
            // even though mapping runs in parallel.
            spaceUpgrades = spaceWorkflowActivities.stream().parallel()
                    .filter(Objects::nonNull)
                    .map(spaceUpgradeMapper::fromRecordToModel)
                    .collect(Collectors.toList());

            // Attaches each space's stored pre-check through getSpacePreCheck, one storage read
            // per space, spread over parallel threads.
            spaceUpgrades.stream().parallel().forEach(elem -> elem.setPreCheck(getSpacePreCheck(elem.getSpace())));

            long totalPagesWithHistory = 0;
            long totalSpacesWithHistory = 0;
            long highestNumberPagesWithHistoryPerSpace = 0;

            // Sums over the raw records rather than the mapped upgrades, skipping null records and
            // null page counts.
            for (WorkflowActivityRecord record : spaceWorkflowActivities) {

                if (record != null) {

                    if (record.getNumPages() != null) {
                        totalPagesWithHistory += record.getNumPages();

                        if (record.getNumPages() > highestNumberPagesWithHistoryPerSpace) {
                            highestNumberPagesWithHistoryPerSpace = record.getNumPages();
                        }
                    }


                    // A space counts toward the total whenever its record has a space id, even if
                    // its page count is null.
                    if (record.getSpaceId() != null) {
                        totalSpacesWithHistory += 1;
                    }

                }
            }

            upgradeMetadata.setTotalPagesWithHistory(totalPagesWithHistory);
            upgradeMetadata.setTotalSpacesWithHistory(totalSpacesWithHistory);

            upgradeMetadata.setHighestNumPagesWithWorkflowPerSpace(highestNumberPagesWithHistoryPerSpace);

            // Null records and null counts are left out of the median, as they are of the sums above.
            List<Long> pagesWithWorkflowPerSpace = spaceWorkflowActivities.stream()
                    .filter(Objects::nonNull)
                    .map(WorkflowActivityRecord::getNumPages)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Takes the middle of the sorted counts, or the mean of the two middle ones: for 4
            // values it skips 1 and averages 2 (positions 2 and 3); for 3 values it skips 1 and
            // keeps 1; for none it gives 0.0.
            double medianPagesWithWorkflowPerSpace = pagesWithWorkflowPerSpace.stream()
                    .sorted()
                    .skip(Math.max(0, (pagesWithWorkflowPerSpace.size() + 1) / 2 - 1))
                    .limit(1 + (1 + pagesWithWorkflowPerSpace.size()) % 2)
                    .mapToLong(Long::intValue)
                    .average()
                    .orElse(0.0);

            upgradeMetadata.setMedianPagesWithWorkflowPerSpace(medianPagesWithWorkflowPerSpace);


            // Counts spaces whose attached pre-check status is anything other than NOT_RUN, that
            // is, ones a check has been started or finished for.
            upgradeMetadata.setTotalUpgradeSpacesChecked(spaceUpgrades.stream()
                    .map(SpaceUpgrade::getPreCheck)
                    .filter(elem -> !PreCheckStatus.NOT_RUN.equals(elem.getStatus()))
                    .count()
            );

            // The stat field's processor computes the entry total from the same records, and its
            // result is cast to Long.
            upgradeMetadata.setTotalDocActivityEntries(
                    (Long) upgradeStatsGatherer.getTotalDocActivityEntriesAsStatField(spaceWorkflowActivities).getProcessor().execute()
            );
        }

        // Set whether or not activity records exist, counting every space, not only those with
        // history.
        upgradeMetadata.setTotalSpaces((long) spaceManager.getAllSpaces().size());

        return new Upgrade(spaceUpgrades, upgradeMetadata);
    }

    @Override
    public PreCheck getSpacePreCheck(Space space) {
        // Also used by the upgrade task to wait for the IN_PROGRESS status and to poll for user
        // cancellation, so it reads storage on every call.
        PreCheckRecord preCheckRecord = spacePreCheckAccessor.getSpacePreCheck(space);
        return preCheckMapper.fromRecordToModel(preCheckRecord, space);
    }

    @Override
    public void saveSpacePreCheck(Space space, PreCheck preCheck) {
        // The task persists its final outcome through this, whatever status it ended with.
        PreCheckRecord preCheckRecord = preCheckMapper.fromModelToRecord(preCheck);
        spacePreCheckAccessor.saveSpacePreCheck(space, preCheckRecord);
    }

    @Override
    public Path getSupportFile(Space space) throws IOException {

        // The file name joins a fixed prefix, the space key and the current local time in the
        // pattern above, so two calls within the same second give the same name.
        Path zipPath = SupportPackageFile.generateFile(
                SupportPackageFile.getSpaceUpgradeBasePath(space.getKey()),
                "COMALA_UPGRADE_" + space.getKey() + "_" + FORMATTER.format(LocalDateTime.now()) + ".zip"
        );

        // A null content id selects the space-level data folder, the one per-page validation
        // output is written under; an IOException propagates to the caller.
        CompressionUtils.compressToZip(SupportPackageFile.getDataBasePath(space.getKey(), null), zipPath);

        return zipPath;
    }
}
