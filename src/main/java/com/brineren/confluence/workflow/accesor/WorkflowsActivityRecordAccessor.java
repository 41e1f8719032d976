/*
 * Runs two JPQL queries that join the property-set items to content on entity id and keep only
 * items with the history key from StateAccessor, then turns the rows into records. The first query
 * groups the matches by space and counts them; the second lists the matching content ids of one
 * space. Each call gets its query from the provider's entity manager. No state is kept between
 * calls, so the two methods can be called in any order.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageActivityRecord;
import com.brineren.confluence.workflow.accesor.entity.WorkflowActivityRecord;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;

/**
 * Finds the content with workflow history: the pages and blog posts that carry the history content property.
 */
public class WorkflowsActivityRecordAccessor {

    /**
     * The aliases SPACE_ID, SPACE_KEY and NUM_PAGES are the names findAllWorkflowActivity reads
     * from each Tuple, so renaming one here means renaming it there too.
     */
    private static final String WORKFLOW_ACTIVITY_PER_SPACE =
            "select content.space.id as SPACE_ID, content.space.key as SPACE_KEY, count(content.id) as NUM_PAGES " +
            "from BucketPropertySetItem propertySet, ContentEntityObject content " +
            "where propertySet.entityId = content.id and propertySet.key = :historyKey " +
            "group by content.space.id, content.space.key order by content.space.key";

    /**
     * The spaceId parameter is the numeric space id, not the key, and the ids come back in
     * ascending order.
     */
    private static final String WORKFLOW_ACTIVITY_OF_SPACE =
            "select content.id from BucketPropertySetItem propertySet, ContentEntityObject content " +
            "where propertySet.entityId = content.id and propertySet.key = :historyKey and content.space.id = :spaceId " +
            "order by content.id";

    private final EntityManagerProvider entityManagerProvider;

    public WorkflowsActivityRecordAccessor(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    /** One record per space with workflow history, by space key. */
    public List<WorkflowActivityRecord> findAllWorkflowActivity() {
        // Each Tuple is read by alias and cast, and a JPQL count yields a Long. For example, a
        // space DOC with three matching pages gives the record (its id, "DOC", 3). No matches give
        // an empty list.
        return entityManagerProvider.getEntityManager().createQuery(WORKFLOW_ACTIVITY_PER_SPACE, Tuple.class)
                .setParameter("historyKey", StateAccessor.HISTORY_KEY)
                .getResultList().stream()
                .map(row -> new WorkflowActivityRecord((Long) row.get("SPACE_ID"), (String) row.get("SPACE_KEY"), (Long) row.get("NUM_PAGES")))
                .collect(Collectors.toList());
    }

    /** The pages and blog posts of the space with workflow history, by id. */
    public List<PageActivityRecord> findAllWorkflowActivityBySpace(Long spaceId) {
        // The query is typed to Long, so each id goes straight into the one-argument
        // PageActivityRecord constructor.
        return entityManagerProvider.getEntityManager().createQuery(WORKFLOW_ACTIVITY_OF_SPACE, Long.class)
                .setParameter("historyKey", StateAccessor.HISTORY_KEY)
                .setParameter("spaceId", spaceId)
                .getResultList().stream()
                .map(PageActivityRecord::new)
                .collect(Collectors.toList());
    }
}
