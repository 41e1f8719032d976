package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationEntity;
import com.brineren.confluence.cloud.migration.entity.domain.migration.MigrationRestrictedEntity;
import com.brineren.confluence.cloud.migration.support.commands.RestrictedContentCSV;
import com.brineren.confluence.cloud.migration.support.commands.RestrictedContentJSON;
import com.brineren.confluence.cloud.migration.support.model.RestrictedContentCSVData;
import com.brineren.confluence.cloud.migration.support.model.RestrictedContentJSONData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudMappingsData;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.GenerateCloudMappings;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;
import com.brineren.confluence.cloud.migration.usecases.mappers.ActivityMapper;
import com.brineren.confluence.cloud.migration.utils.MigrationPackageFile;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Builds the Migration payload from server pages and blog posts and their activities. idExtractor
 * first collects page, blog post and user IDs, and cloudMappingsData then resolves each group to
 * cloud IDs in its own namespace. Each page's activities are then mapped to the migration model,
 * filled with cloud content and user IDs, and sorted by moment. Each page becomes one entity,
 * marked restricted when it has its own or inherited permission sets. Pages are processed in
 * parallel, and entities are added under a lock on the Migration object. The total and the support
 * entitlement number are set once all pages are done.
 */
public class GenerateCloudMappingsUseCase implements GenerateCloudMappings {

    private static final Logger log = LoggerFactory.getLogger(GenerateCloudMappingsUseCase.class);

    private final PageManager pageManager;
    private final CloudPopulationData userPopulationData;
    private final CloudPopulationData contentPopulationData;
    private final CloudMappingsData cloudMappingsData;
    private final Presenter<String> jsonPresenter;

    private final ContentPermissionManager contentPermissionManager;

    private final SystemInformationService systemInformationService;

    /**
     * Created in the constructor and shared by the parallel streams in generateMigrationData.
     */
    private ActivityMapper activityMapper;

    /**
     * Keys of the map returned by idExtractor, not gateway namespaces.
     */
    private static final String BLOGS = "blog";
    private static final String PAGES = "pages";
    private static final String USERS = "users";

    private final RestrictedContentCSV restrictedContentCSV;

    private final RestrictedContentJSON restrictedContentJSON;

    /**
     * The qualifiers pick the user and content population beans and the JSON presenter;
     * supportPresenter is not kept and only serves to build the CSV and JSON file writers.
     */
    public GenerateCloudMappingsUseCase(@Qualifier("userCloudPopulationData") CloudPopulationData userPopulationData,
                                        @Qualifier("contentCloudPopulationData") CloudPopulationData contentPopulationData,
                                        CloudMappingsData cloudMappingsData,
                                        PageManager pageManager,
                                        SupportPresenter supportPresenter,
                                        @Qualifier("jsonPresenter") Presenter<String> jsonPresenter,
                                        ContentPermissionManager contentPermissionManager,
                                        SystemInformationService systemInformationService) {
        this.userPopulationData = userPopulationData;
        this.contentPopulationData = contentPopulationData;
        this.cloudMappingsData = cloudMappingsData;
        this.pageManager = pageManager;
        this.jsonPresenter = jsonPresenter;
        this.contentPermissionManager = contentPermissionManager;
        this.activityMapper = new ActivityMapper();
        this.restrictedContentCSV = new RestrictedContentCSV(supportPresenter);
        this.restrictedContentJSON = new RestrictedContentJSON(supportPresenter);
        this.systemInformationService = systemInformationService;
    }

    @Override
    public Migration generateMigrationData(AppCloudMigrationGateway gateway, Map<AbstractPage, List<Activity>> pageActivities, String transferId) {
        // idExtractor always fills all three keys, so each get below yields a set, possibly empty,
        // never null.
        Map<String, Set<String>> localIds = idExtractor(pageActivities);
        Map<String, String> userMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.USERS_KEY.toString(), localIds.get(USERS));
        Map<String, String> contentMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_PAGES.toString(), localIds.get(PAGES));
        Map<String, String> blogPostMapping = cloudMappingsData.getCloudMappings(gateway, transferId, MigrationNamesSpaces.CONFLUENCE_BLOGPOST.toString(), localIds.get(BLOGS));
        // Pages and blog posts end up in one map keyed by server ID string, so the later per-page
        // lookup works for both; this relies on the pages map being mutable.
        contentMapping.putAll(blogPostMapping);
        Migration cloudMigration = new Migration();

        // Each page entry is handled on the common parallel stream; the mapping maps are only read
        // here, and the shared Migration is touched only inside the synchronized block.
        pageActivities.entrySet().parallelStream().forEach(pageEntry -> {
            // Every activity is kept, ordered by moment; activities of an equal moment keep their order.
            List<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> migrationActivities = pageEntry.getValue().parallelStream()
                    .map(activity -> activityMapper.map(activity))
                    .map(migrationActivity -> contentPopulationData.populateCloudData(migrationActivity, contentMapping))
                    .map(migrationActivity -> userPopulationData.populateCloudData(migrationActivity, userMapping))
                    .sorted(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getMoment))
                    .collect(Collectors.toList());
            // No mapping for this server ID leaves the content ID null on the entity.
            String cloudContentKey = contentMapping.get(String.valueOf(pageEntry.getKey().getId()));
            MigrationEntity migrationEntity = new MigrationEntity();
            migrationEntity.setActivities(migrationActivities);
            migrationEntity.setSpaceKey(pageEntry.getKey().getSpaceKey());
            migrationEntity.setContentId(cloudContentKey);
            // Re-reads the page by its ID to inspect permissions, one extra lookup per entry.
            boolean isRestricted = checkContentRestrictions(pageEntry.getKey().getId());
            migrationEntity.setRestricted(isRestricted);
            // The list is not thread-safe: the threads of the stream add to it one at a time.
            synchronized (cloudMigration) {
                cloudMigration.migrationEntities.add(migrationEntity);
            }
        });
        // forEach on a parallel stream returns only after every element is done, so this size
        // counts every page in the input map.
        cloudMigration.totalNumberOfMigrationItems = cloudMigration.migrationEntities.size();
        cloudMigration.migrationPeerSEN = systemInformationService.getConfluenceInfo().getSupportEntitlementNumber();
        return cloudMigration;
    }

    /**
     * Any content that is not a Page, such as a blog post, is filed under BLOGS. Actor IDs get the
     * users namespace prefix, and the set collapses repeats; for example, actor 42 acting on two
     * pages yields one entry, the prefix followed by 42.
     */
    private Map<String, Set<String>> idExtractor(Map<AbstractPage, List<Activity>> pageActivities) {

        Map<String, Set<String>> result = new HashMap<>();

        HashSet<String> pagesID = new HashSet<String>();
        HashSet<String> blogPostID = new HashSet<String>();
        HashSet<String> usersID = new HashSet<String>();
        for (AbstractPage currentContent : pageActivities.keySet()) {
            if (currentContent instanceof Page) {

                pagesID.add(String.valueOf(currentContent.getId()));
            } else {
                blogPostID.add(String.valueOf(currentContent.getId()));
            }

            pageActivities.get(currentContent).forEach(act -> {
                for (Actor actor : act.getAction().getActors()) {
                    usersID.add(MigrationNamesSpaces.USERS_KEY_PREFIX + actor.getId());
                }
            });
        }
        result.put(PAGES, pagesID);
        result.put(BLOGS, blogPostID);
        result.put(USERS, usersID);

        return result;
    }

    /**
     * Deleting the old support folder may fail; that is only logged and the files are still built.
     */
    private void generateContentRestrictionsFiles(List<MigrationRestrictedEntity> restrictedEntities, List<MigrationEntity> migrationEntities) {
        try {
            MigrationPackageFile.deleteDataBasePath();
        } catch (IOException ex) {
            log.error("Error deleting migration support package path", ex);
        }
        //Builds the csv
        CSVBuilder csv = new CSVBuilder();
        // Header row; each restricted entity then adds three cells and a line break.
        csv.addLine("serverPageId,cloudPageId,spaceKey");
        restrictedEntities.forEach(elem -> {
            csv.addCell(elem.getContentServerId() + "");
            // Concatenating with an empty string turns a null ID into the text null instead of
            // failing.
            csv.addCell(elem.getContentCloudId() + "");
            csv.addCell(elem.getSpaceKey());
            csv.newLine();
        });

        String csvStr = csv.get();
        // Cuts the final character written after the last row; the header keeps the text
        // non-empty, so the cut cannot start at a negative index.
        csvStr = csvStr.substring(0, csvStr.length() - 1);

        //Builds the JSON
        List<MigrationEntity> migrationRestrictedEntities = migrationEntities.stream().filter(elem -> elem.isRestricted()).collect(Collectors.toList());
        String migrationRestrictedEntitiesStr = jsonPresenter.present(migrationRestrictedEntities);

        // Both files go into one newly generated folder; any failure is logged and not rethrown.
        try {
            Path path = MigrationPackageFile.generateMigrationFolder();
            restrictedContentCSV.generateSupportFile(RestrictedContentCSVData.builder().csv(csvStr).build(), path);
            restrictedContentJSON.generateSupportFile(RestrictedContentJSONData.builder().json(migrationRestrictedEntitiesStr).build(), path);
        } catch (Exception ex) {
            log.error("Error generating migration support package", ex);
        }
    }

    /**
     * Returns true when the content has its own View or Edit permission set. Without either, it is
     * true only when inherited sets exist and the list is non-empty. Content the page manager
     * cannot find counts as unrestricted.
     */
    private boolean checkContentRestrictions(Long contentServerId){

        boolean isRestricted = false;

        AbstractPage content = pageManager.getAbstractPage(contentServerId);

        if (content != null) {
            if (content.getContentPermissionSet("View") == null
                    && content.getContentPermissionSet("Edit") == null) {
                List<ContentPermissionSet> inheritedPermissions = contentPermissionManager.getInheritedContentPermissionSets(content);
                if (inheritedPermissions != null && inheritedPermissions.size() > 0) {
                    isRestricted = true;
                }
            } else {
                isRestricted = true;
            }
        }
        return isRestricted;
    }

}
