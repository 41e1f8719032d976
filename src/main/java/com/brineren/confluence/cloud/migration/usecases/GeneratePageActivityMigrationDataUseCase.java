/*
 * For each space key, looks up the space and reads its workflow activity records. For each
 * record's page, it builds the document activity and cuts it down to the current state. The cut
 * list is checked against the page's activity report (current entry only) and stored by page
 * whatever the check says, so a mismatch only logs a warning. Unknown space keys are skipped.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageActivityMigrationData;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePageActivity;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivity;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current activity of each page and blog post with workflow history in the spaces: the document activity of its
 * current state. Each is checked against the newest entry of its legacy activity report; a difference is
 * logged, and the activity is sent all the same.
 */
public class GeneratePageActivityMigrationDataUseCase implements GeneratePageActivityMigrationData {
    private static final Logger log = LoggerFactory.getLogger(GeneratePageActivityMigrationDataUseCase.class);

    /**
     * These are the subtypes that move a page into a state. The first non-approval activity with
     * one of them marks where the current state began.
     */
    private static final Set<ActionType.Subtype> STATE_CHANGES = EnumSet.of(ActionType.Subtype.STATE_TRANSITION,
            ActionType.Subtype.STATE_INIT, ActionType.Subtype.STATE_OVERRIDE);

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor;
    private final GenerateDocumentActivity generateDocumentActivity;
    private final ValidatePageActivity validatePageActivity;

    public GeneratePageActivityMigrationDataUseCase(SpaceManager spaceManager, PageManager pageManager,
                                                    WorkflowsActivityRecordAccessor workflowsActivityRecordAccessor, GenerateDocumentActivity generateDocumentActivity,
                                                    ValidatePageActivity validatePageActivity) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.workflowsActivityRecordAccessor = workflowsActivityRecordAccessor;
        this.generateDocumentActivity = generateDocumentActivity;
        this.validatePageActivity = validatePageActivity;
    }

    @Override
    public Map<AbstractPage, List<Activity>> generatePageCurrentActivityForSpace(List<String> spaceKeys) {
        // The result is a HashMap keyed by page, so insertion order is not kept. A page named by
        // several records has its activity built and checked once per record.
        Map<AbstractPage, List<Activity>> pageActivities = new HashMap<>();
        for (String spaceKey : spaceKeys) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null) {
                continue;
            }
            for (PageActivityRecord record : workflowsActivityRecordAccessor.findAllWorkflowActivityBySpace(space.getId())) {
                AbstractPage page = pageManager.getAbstractPage(record.getPageId());
                List<Activity> activities = currentActivity(page);
                // Passing true makes the validator compare only against the newest report entry,
                // which matches the cut to the current state.
                if (!validatePageActivity.validateActivity(page, activities, true)) {
                    log.warn("The activity of page {} differs from its activity report", page.getId());
                }
                pageActivities.put(page, activities);
            }
        }
        return pageActivities;
    }

    /**
     * The document activity lists the newest state first: its own activities (state and read confirmations), newest
     * first, down to the change into it, then those of its approvals; the activities of the state before follow.
     */
    private List<Activity> currentActivity(AbstractPage page) {
        List<Activity> activities;
        try {
            activities = generateDocumentActivity.generate(page);
        } catch (Exception e) {
            // Any exception from the builder, checked or not, is wrapped, so one page whose
            // activity cannot be built stops the whole run.
            throw new IllegalStateException("The activity of page " + page.getId() + " cannot be built", e);
        }
        List<Activity> current = new ArrayList<>();
        boolean changed = false;
        for (Activity activity : activities) {
            // Everything that is not of type APPROVAL counts as state activity, including read
            // confirmations.
            boolean stateActivity = activity.getAction().getActionType().getType() != ActionType.Type.APPROVAL;
            // Trace, newest first: a read confirmation is kept and changed stays false. A
            // transition is kept and sets changed. An approval is still kept. Then the previous
            // state's confirmation stops the loop. A list with no state change is kept whole.
            if (changed && stateActivity) {
                break;
            }
            current.add(activity);
            // The |= keeps changed true once it is set, and an approval never sets it.
            changed |= stateActivity && STATE_CHANGES.contains(activity.getAction().getActionType().getSubtype());
        }
        return current;
    }
}
