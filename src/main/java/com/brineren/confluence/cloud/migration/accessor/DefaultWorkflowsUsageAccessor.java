package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

public class DefaultWorkflowsUsageAccessor implements WorkflowsUsageAccessor {
    private final EntityManagerProvider entityManagerProvider;

    /**
     * This is an entity query over mapped classes, not table SQL. It lists each space that has at
     * least one content item carrying the 'com.brineren.states' property. The group by collapses
     * the many matching items per space into one row.
     */
    private static final String SQL_WORKFLOWS_USAGE_PER_SPACE =
            "select space.name as SPACE_NAME, space.key as SPACE_KEY " +
            "from BucketPropertySetItem propertySet, ContentEntityObject content, Space space " +
            "where propertySet.entityId = content.id and space.id = content.space.id " +
            "and propertySet.key = 'com.brineren.states' " +
            "group by  space.name, space.key";

    public DefaultWorkflowsUsageAccessor(EntityManagerProvider entityManagerProvider) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces() {
        TypedQuery<Tuple> query = entityManagerProvider.getEntityManager()
                .createQuery(SQL_WORKFLOWS_USAGE_PER_SPACE, Tuple.class);

        // get Results
        List<Tuple> spaceRows = query.getResultList();

        // The tuple lookups must match the SPACE_NAME and SPACE_KEY aliases in the query, or get()
        // fails.
        return spaceRows.stream()
                .map(record -> new WorkflowsUsageSpace(
                        (String) record.get("SPACE_NAME"),
                        (String) record.get("SPACE_KEY")))
                .collect(Collectors.toList());
    }
}
