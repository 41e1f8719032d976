/*
 * Handles the start of an app migration by paging through the transfer's Confluence space
 * containers in batches, collecting the current activity of every page in each batch's spaces into
 * one map keyed by page. That map is turned into a Migration by GenerateCloudMappings, written to
 * a JSON file by the file presenter and streamed to the gateway's app-data output for the same
 * transfer id. The listener also reports the plugin key as both its cloud and server app key and
 * declares the data scopes it needs. Any failure along the way is logged and rethrown as a
 * RuntimeException.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class WorkflowsCloudMigrationListener implements DiscoverableListener {
    private static final Logger log = LoggerFactory.getLogger(WorkflowsCloudMigrationListener.class);

    private final PluginLicenseManager licenseManager;
    private final Presenter<File> fileJsonPresenter;
    private final Presenter<String> jsonPresenter;
    private final GeneratePageActivityMigrationData pageActivityGeneratorUseCase;
    private final GenerateCloudMappings generateCloudMappings;
    /**
     * Used only to serialize the migration details for the info log; it is built in the
     * constructor rather than injected.
     */
    private final ObjectMapper objectMapper;
    /**
     * Page size handed to getPaginatedContainers; for example, a transfer holding 120 spaces is
     * read as pages of 50, 50 and 20.
     */
    private static final int SPACE_CONTAINERS_BATCH = 50;

    public WorkflowsCloudMigrationListener(PluginLicenseManager pluginLicenseManager,
                                           @Qualifier("fileJsonPresenter") Presenter<File> fileJsonPresenter,
                                           @Qualifier("jsonPresenter") Presenter<String> jsonPresenter,
                                           GeneratePageActivityMigrationData generatePageActivity,
                                           GenerateCloudMappings generateCloudMappings) {
        this.licenseManager = pluginLicenseManager;
        this.fileJsonPresenter = fileJsonPresenter;
        this.jsonPresenter = jsonPresenter;
        this.pageActivityGeneratorUseCase = generatePageActivity;
        this.generateCloudMappings = generateCloudMappings;

        this.objectMapper = new ObjectMapper();
    }

    /**
     * Generates the migration data for the given spaces and sends it to the Migration Assistant.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {

        try {
            // A failure to serialize the details throws here, before any data is collected, and
            // goes to the catch block, which aborts the whole migration.
            log.info("Migration context summary: " + objectMapper.writeValueAsString(migrationDetails));

            // Collect activity by spaces and pages
            Map<AbstractPage, List<Activity>> pageActivitiesMap = new HashMap<>();
            PaginatedContainers paginatedSiteContainers = gateway.getPaginatedContainers(transferId, ContainerType.ConfluenceSpace, SPACE_CONTAINERS_BATCH);

            // next() loads the following page of containers and returns false once every page has
            // been read, so the body runs once per batch.
            while (paginatedSiteContainers.next()) {
                // Only ConfluenceSpaceContainerV1 instances are kept; containers of any other type
                // are dropped without notice before their keys are read.
                List<String> spaceKeys = paginatedSiteContainers.getContainers().stream()
                        .filter(c -> c instanceof ConfluenceSpaceContainerV1)
                        .map(s -> ((ConfluenceSpaceContainerV1) s).getKey())
                        .collect(Collectors.toList());
                // Results of each batch are merged into one map; if the same page key comes back
                // from two batches, putAll keeps the list from the later batch.
                pageActivitiesMap.putAll(pageActivityGeneratorUseCase.generatePageCurrentActivityForSpace(spaceKeys));
            }

            // Send activities data to Atlassian Migration Data endpoint
            Migration migration = generateCloudMappings.generateMigrationData(gateway, pageActivitiesMap, transferId);
            // Guards the nested loop so that the per-activity JSON presenting is only done when
            // debug logging is on.
            if (log.isDebugEnabled()) {
                List<MigrationEntity> migrationEntities = migration.migrationEntities;
                if (migrationEntities != null) {
                    log.debug("Number of entities to send:" + migrationEntities.size());
                    for (MigrationEntity m : migrationEntities) {
                        // Null entries in the entity list are skipped rather than logged.
                        if (m != null) {
                            log.debug("Activities for migration entity: " + m.getContentId());
                            for (com.brineren.confluence.cloud.migration.entity.domain.activity.Activity a : m.getActivities()) {
                                log.debug("Activity: " + jsonPresenter.present(a));
                            }
                        }
                    }
                }
            }
            // The presented file holds the whole migration as JSON; its length in bytes is what
            // the next log line reports.
            File jsonActivities = fileJsonPresenter.present(migration);
            log.info("Sending {} bytes of data for transferId {} ", jsonActivities.length(), transferId);
            // Runs only after the file has been fully produced, so the gateway receives the
            // complete JSON.
            sendActivitiesToMigrationService(gateway, transferId, jsonActivities);
        } catch (Exception e) {
            log.error("Error during the migration process", e);
            // Wrapping in RuntimeException lets the failure reach the caller even though the
            // interface method declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private void sendActivitiesToMigrationService(AppCloudMigrationGateway gateway, String transferId, File jsonActivities) throws IOException {
        // Try-with-resources closes both the file stream and the gateway stream even when the copy
        // throws, and IOExceptions propagate to onStartAppMigration.
        try (OutputStream atlassianMigrationDataStream = gateway.createAppData(transferId);
             InputStream activitiesDataStream = new FileInputStream(jsonActivities)) {
            // Copies through a buffer, so the JSON file is streamed to the gateway rather than
            // read into memory as a whole.
            IOUtils.copy(activitiesDataStream, atlassianMigrationDataStream);
        }
    }

    @Override
    public String getCloudAppKey() {
        // Cloud and server app keys are the same plugin key, so the two sides of the migration are
        // matched by one identifier.
        return licenseManager.getPluginKey();
    }

    @Override
    public String getServerAppKey() {
        return licenseManager.getPluginKey();
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // A new mutable HashSet holding these four scopes is built on every call.
        return Stream.of(AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_PRODUCT,
                AccessScope.MIGRATION_TRACING_IDENTITY
        ).collect(Collectors.toCollection(HashSet::new));
    }
}
