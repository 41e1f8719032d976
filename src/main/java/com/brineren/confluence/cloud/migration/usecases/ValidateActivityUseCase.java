/*
 * Checks whether a page's activities, in the new domain model, render to the same CSV text as the
 * legacy activity report for that page. It reads the legacy report entries through the activity
 * manager, then renders both sides with matching CSV settings through two differently qualified
 * CSV services. Override markers are removed from the legacy text before the two strings are
 * compared. When they differ, it logs the diverging tail and the common prefix, and it returns
 * whether the texts match.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePageActivity;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class ValidateActivityUseCase implements ValidatePageActivity {

    private static final Logger log = LoggerFactory.getLogger(ValidateActivityUseCase.class);

    private final ActivityManager activityManager;

    /**
     * Renders the legacy report entries; the qualifier separates it from the service below, which
     * has the same type.
     */
    private final PageActivityCsvService pageActivityCsvService;

    /**
     * Renders the new-model activities into the CSV text the legacy output is compared against.
     */
    private final PageActivityCsvService docActivityCSVService;

    public ValidateActivityUseCase(ActivityManager activityManager,
                                   @Qualifier("pageActivityCsvService") PageActivityCsvService pageActivityCsvService,
                                   @Qualifier("docActivityCsvService") PageActivityCsvService docActivityCSVService) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.docActivityCSVService = docActivityCSVService;
    }

    @Override
    public boolean validateActivity(AbstractPage page, List<Activity> activities, boolean onlyCurrentActivity) {
        //Legacy report entries, retrieved with all report options disabled
        ActivityReportOptions exportOptions = new ActivityReportOptions(false,
                false,
                false,
                false,
                false,
                false,
                Integer.MAX_VALUE);

        List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReportForMigration(page, exportOptions);

        String currentReportEntries;
        if (onlyCurrentActivity) {
            // An empty legacy list is passed on unchanged, since a sublist of one element would be
            // out of range.
            currentReportEntries = pageActivityCsvService.getPageActivityFileContent(activityReportEntries.size() > 0 ?
                            activityReportEntries.subList(0, 1) : activityReportEntries,
                    page,
                    PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        } else {
            currentReportEntries = pageActivityCsvService.getPageActivityFileContent(activityReportEntries,
                    page,
                    PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        }

        // Same config as the legacy side, so only the entries themselves can cause differences.
        String newReportModelEntries = docActivityCSVService.getPageActivityFileContent(activities,
                page,
                PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build()
        );

        String initialisationOverride = getStateInitialisationOverrideText();
        String adminOverride = getStateAdminOverrideText();

        //strip the state initialisation and admin override markers from the legacy report before comparing
        if (currentReportEntries.contains(initialisationOverride)) {
            // replace removes every occurrence, including the leading space of the marker; a
            // legacy cell of the form "text (reason)" thus becomes "text".
            currentReportEntries = currentReportEntries.replace(initialisationOverride,"");
        }
        if (currentReportEntries.contains(adminOverride)) {
            currentReportEntries = currentReportEntries.replace(adminOverride,"");
        }

        // Objects.equals gives true only when the two texts match character for character.
        boolean areSameEntries = Objects.equals(currentReportEntries, newReportModelEntries);

        if(!areSameEntries) {
            // difference returns the new text from the first differing character on; for example,
            // "abcX" against "abcY" gives "Y".
            String diff = StringUtils.difference(currentReportEntries, newReportModelEntries);
            log.info("Page " + page.getTitle() + " has differences between current report entries and new activity domain entries: " + diff);

            // For the same example the index is 3, so the shared prefix logged below is "abc".
            int index = StringUtils.indexOfDifference(currentReportEntries, newReportModelEntries);

            if (currentReportEntries != null) {
                log.info("Both reports have this content in common: " + currentReportEntries.substring(0, index));
            }

        }
        return areSameEntries;
    }

    /**
     * Markers are built as a space, an opening parenthesis, the localized reason text and a
     * closing parenthesis, the form matched in the legacy CSV.
     */
    private String getStateInitialisationOverrideText() {
        return " (" + ConfluenceActionSupport.getTextStatic("com.brineren.workflows.stateChangeReason.spaceInitialise") + ")";
    }
    private String getStateAdminOverrideText() {
        return " (" + ConfluenceActionSupport.getTextStatic("com.brineren.workflows.stateChangeReason.adminOverride") + ")";
    }
}
