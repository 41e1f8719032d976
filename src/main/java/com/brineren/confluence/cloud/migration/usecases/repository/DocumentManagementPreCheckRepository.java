/*
 * Provides two pre-migration checks to the migration assistant: one that reports restricted
 * content and one that reports spaces without a CSV attachment. getAvailableChecks builds a
 * CheckSpec for each, with its title and steps-to-resolve text read from i18n keys that start with
 * COMALA_CHECK_KEY. executeCheck picks a check by its id, passes the plan's container ids to
 * ValidatePreFlightCheck as space keys, and returns SUCCESS when nothing is found, WARNING with a
 * CSV report when records come back, or CHECK_EXECUTION_ERROR when anything throws. Each check id
 * doubles as the i18n key segment, and every steps-to-resolve key set on a result must also be a
 * key in the matching spec's template map.
 */
package com.brineren.confluence.cloud.migration.usecases.repository;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.CsvFileContent;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentManagementPreCheckRepository implements PreMigrationCheckRepository {

    private static final Logger log = LoggerFactory.getLogger(DocumentManagementPreCheckRepository.class);

    /**
     * Prefix of every i18n key read here; for example, the restrictions title is read from
     * "brineren.migration.preflight.restrictions.check.title".
     */
    private static final String COMALA_CHECK_KEY = "brineren.migration.preflight.";
    /**
     * Serves as the check id in the CheckSpec, as the case label in executeCheck and as the middle
     * part of this check's i18n keys.
     */
    private static final String RESTRICTIONS_CHECK = "restrictions";
    private static final String ATTACH_CSV_CHECK = "activity";

    // steps-to-resolve keys
    private static final String RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING = "steps-to-resolve-restrictions-found";
    /**
     * Result keys are looked up in the template maps built below, so a key used in a CheckResult
     * has to exist in the map of the same spec.
     */
    private static final String RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR = "steps-to-resolve-restrictions-error";
    private static final String RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING = "steps-to-resolve-csv-attachments-found";
    private static final String RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR = "steps-to-resolve-csv-attachments-error";

    private final ValidatePreFlightCheck validatePreFlightCheck;

    public DocumentManagementPreCheckRepository(ValidatePreFlightCheck validatePreFlightCheck) {
        this.validatePreFlightCheck = validatePreFlightCheck;
    }

    @Override
    public Set<CheckSpec> getAvailableChecks() {
        // If creating the first spec throws IllegalArgumentException, the second spec is never
        // created and an empty set is returned.
        HashSet<CheckSpec> checks = new HashSet<>();
        try {
            checks.add(createRestrictionsCheck());
            checks.add(createCSVAttachmentsCheck());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return checks;
    }

    @Override
    public CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext) {
        log.info("Running checks for plan {}", migrationPlanContext.getPlanName());
        log.info("Context of the migration: {}", Arrays.toString(migrationPlanContext.getContainers().toArray()));
        // A switch on a String throws NullPointerException for a null checkId.
        switch (checkId) {
            case RESTRICTIONS_CHECK:
                return checkContentRestrictions(migrationPlanContext.getContainers());
            case ATTACH_CSV_CHECK:
                return checkCSVAttachments(migrationPlanContext.getContainers());
            default:
                // Any id other than the two declared check ids is rejected with an exception
                // rather than a result.
                throw new IllegalStateException("Unknown check: " + checkId);
        }
    }

    private CheckSpec createRestrictionsCheck() {
        CheckSpec restrictionsCheck = new CheckSpec(RESTRICTIONS_CHECK,
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.title"),
                buildStepsToResolveRestrictionsTemplates());

        // Validation errors are only logged; the spec is returned either way.
        List<String> validationErrors = restrictionsCheck.validate();
        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: " + validationErrors);
        }

        return restrictionsCheck;
    }

    private CheckSpec createCSVAttachmentsCheck() {
        CheckSpec activityAttachmentCheck = new CheckSpec(ATTACH_CSV_CHECK,
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.title"),
                buildStepsToResolveCSVAttachmentsTemplates());

        List<String> validationErrors = activityAttachmentCheck.validate();
        if (!validationErrors.isEmpty()) {
            log.warn("Validation errors found: " + validationErrors);
        }

        return activityAttachmentCheck;
    }

    private CheckResult checkContentRestrictions(Set<Container> containers) {
        try {
            // The result starts as SUCCESS and is replaced by a WARNING builder only when
            // restricted content is found.
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
            // Each container id from the plan is used directly as a space key.
            List<String> spaceKeys = containers.stream().map(Container::getId).collect(Collectors.toList());
            List<ContentRestrictionWorkflowRecord> records = validatePreFlightCheck.getContentWithRestrictions(spaceKeys);
            // An empty record list leaves the result at SUCCESS and no CSV file is built.
            if(!records.isEmpty()) {
                CsvFileContent csvFile = generateRestrictionsCSVFile(records);

                builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
                builder.withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING);
                builder.withCsvFileContent(csvFile);
            }

            return builder.build();
        } catch (Exception e) {
            log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);
            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR)
                    .build();
        }
    }

    private CheckResult checkCSVAttachments(Set<Container> containers) {
        try {
            CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
            List<String> spaceKeys = containers.stream().map(Container::getId).collect(Collectors.toList());
            // Each returned record describes one space without a CSV attachment; an empty list
            // means the check passes.
            List<ContentActivityCSVWorkflowRecord> spaceKeysWithNoCSV = validatePreFlightCheck.getContentWithNoCSVAttachment(spaceKeys);
            if(!spaceKeysWithNoCSV.isEmpty()) {
                CsvFileContent csvFile = generateActivityCSVFile(spaceKeysWithNoCSV);
                builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
                builder.withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING);
                builder.withCsvFileContent(csvFile);
            }

            return builder.build();
        } catch (Exception e) {
            log.error("checkContentRestrictions - Exception: {}", e.getMessage(), e);
            return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR)
                    .withStepsToResolveKey(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR)
                    .build();
        }
    }

    /**
     * Steps-to-resolve text is marked up with <paragraph> and <ordered-item> elements, each closed
     * by "</>"; the warning entry holds one paragraph followed by four items read from
     * orderedItem1 to orderedItem4.
     */
    private Map<String, String> buildStepsToResolveRestrictionsTemplates() {
        Map<String, String> stepsToResolve = new HashMap<>();
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_WARNING, "<paragraph>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.paragraph") +
                "</> <ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.orderedItem1") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.orderedItem2") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.orderedItem3") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.warning.orderedItem4") +
                "</>");
        // The error entry is a single paragraph read from the ".check.error.paragraph" key.
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_RESTRICTIONS_ERROR, "<paragraph>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + RESTRICTIONS_CHECK + ".check.error.paragraph") +
                "</>");
        return stepsToResolve;
    }

    /**
     * Same layout as the restrictions templates, but with keys under the "activity" segment and
     * map keys for the CSV attachment results.
     */
    private Map<String, String> buildStepsToResolveCSVAttachmentsTemplates() {
        Map<String, String> stepsToResolve = new HashMap<>();
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_WARNING, "<paragraph>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.paragraph") +
                "</> <ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.orderedItem1") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.orderedItem2") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.orderedItem3") +
                "</><ordered-item>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.warning.orderedItem4") +
                "</>");
        stepsToResolve.put(RESTRICTIONS_STEP_TO_RESOLVE_CSV_ATTACHMENTS_ERROR, "<paragraph>" +
                ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + ATTACH_CSV_CHECK + ".check.error.paragraph") +
                "</>");
        return stepsToResolve;
    }

    /**
     * Reads one header per column from keys ending in header1 up to headerN; for example, key
     * "activity" with 3 elements reads "...activity.check.csv.header1" through "...header3". The
     * count has to match the width of the rows added later.
     */
    private CsvFileContent generateCSVHeaders(String key, int elements) {
        List<String> headers = new ArrayList<>();

        for(int i = 1; i <= elements; i++) {
            headers.add(ConfluenceActionSupport.getTextStatic(COMALA_CHECK_KEY + key +
                    ".check.csv.header" + i));
        }
        return new CsvFileContent(headers);
    }

    private CsvFileContent generateRestrictionsCSVContent(CsvFileContent csvFileContent, List<ContentRestrictionWorkflowRecord> records) {

        // Nests records by space key, then content id, then title, then state. The state is
        // wrapped in Optional because groupingBy does not accept a null key, whereas a null space
        // key, id or title throws here.
        Map<String, Map<Long, Map<String, Map<Optional<String>, List<ContentRestrictionWorkflowRecord>>>>>  groupByContent = records.stream()
                .collect(Collectors.groupingBy(ContentRestrictionWorkflowRecord::getSpaceKey,
                        Collectors.groupingBy(ContentRestrictionWorkflowRecord::getContentId,
                                Collectors.groupingBy(ContentRestrictionWorkflowRecord::getTitle,
                                        Collectors.groupingBy(content ->
                                                Optional.ofNullable(content.getState()))))));


        // Each distinct combination of space, content, title and state becomes one CSV row.
        groupByContent.forEach((spaceKey, contents) -> {
            contents.forEach((contentId, titles) -> {
                titles.forEach((titleKey, states) -> {
                    states.forEach((stateName, restrictions) -> {

                        // Sets drop duplicate names; the joined text follows HashSet iteration
                        // order, not the order of the records.
                        Set<String> viewUsers = new HashSet<>();
                        Set<String> viewGroups = new HashSet<>();
                        Set<String> editUsers = new HashSet<>();
                        Set<String> editGroups = new HashSet<>();
                        boolean inheritedRestrictions = false;

                        for ( ContentRestrictionWorkflowRecord restriction: restrictions) {

                            // Reassigned on every record, so the row shows the flag of the last
                            // record in the group.
                            inheritedRestrictions = restriction.isInheritedRestrictions();

                            // Records with a null permission type, or a type other than the exact
                            // strings "View" and "Edit", add no names to the row.
                            if(restriction.getPermissionType() != null) {
                                switch (restriction.getPermissionType()) {
                                    case "View":
                                        if(restriction.getUsername() != null)
                                            viewUsers.add(restriction.getUsername());
                                        if(restriction.getGroupName() != null)
                                            viewGroups.add(restriction.getGroupName());
                                        break;
                                    case "Edit":
                                        if(restriction.getUsername() != null)
                                            editUsers.add(restriction.getUsername());
                                        if(restriction.getGroupName() != null)
                                            editGroups.add(restriction.getGroupName());
                                        break;
                                }
                            }
                        }

                        // Column order follows headers 1 to 9: content id, space key, title, state
                        // (empty when absent), edit groups, edit users, view groups, view users
                        // and the inherited flag. For example, two View records for users a and b
                        // give "a, b" or "b, a" in the view-users column.
                        csvFileContent.addRow(Arrays.asList(contentId.toString(),
                                spaceKey,
                                titleKey,
                                stateName.isPresent() ? stateName.get() : "",
                                String.join(", ", editGroups),
                                String.join(", ", editUsers),
                                String.join(", ", viewGroups),
                                String.join(", ", viewUsers),
                                String.valueOf(inheritedRestrictions)));
                    });
                });
            });
        });
        return csvFileContent;
    }

    private CsvFileContent generateActivityCSVContent(CsvFileContent csvFileContent, List<ContentActivityCSVWorkflowRecord> records) {
        // Adds one row per record with no grouping: space name, space key and the status value.
        records.stream()
                .forEach(
                        (record) -> {
                            csvFileContent.addRow(Arrays.asList(record.getSpaceName(),
                                    record.getSpaceKey(),
                                    record.getStatus().getValue()));
                        }
                );
        return csvFileContent;
    }

    private CsvFileContent generateRestrictionsCSVFile(List<ContentRestrictionWorkflowRecord> records) {
        // Nine headers, which matches the nine values in each restrictions row.
        CsvFileContent csvFile = generateCSVHeaders(RESTRICTIONS_CHECK, 9);
        csvFile = generateRestrictionsCSVContent(csvFile, records);

        return csvFile;
    }

    private CsvFileContent generateActivityCSVFile(List<ContentActivityCSVWorkflowRecord> records) {
        // Three headers, which matches the three values in each activity row.
        CsvFileContent csvFile = generateCSVHeaders(ATTACH_CSV_CHECK, 3);
        csvFile = generateActivityCSVContent(csvFile, records);

        return csvFile;
    }
}
