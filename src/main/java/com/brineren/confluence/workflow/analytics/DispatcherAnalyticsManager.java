package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.states.StateAccessor;

/**
 * Usage figures of the app: how many current pages and blog posts (and their spaces) are in a workflow state, out of
 * all of them, counted in the store; and the analytics entries kept in the app's Bandana context.
 */
public class DispatcherAnalyticsManager {
    private static final String CURRENT = "from AbstractPage content where content.originalVersion is null and content.contentStatus = :status";
    private static final String IN_STATE = " from AbstractPage content, BucketPropertySetItem property where property.entityId = content.id"
            + " and property.key = :stateKey and property.stringVal is not null and content.originalVersion is null and content.contentStatus = :status";

    private final EntityManagerProvider entityManagerProvider;
    private final BandanaManager bandanaManager;

    public DispatcherAnalyticsManager(EntityManagerProvider entityManagerProvider, BandanaManager bandanaManager) {
        this.entityManagerProvider = entityManagerProvider;
        this.bandanaManager = bandanaManager;
    }

    public long getActivePages() {
        return countInState("select count(distinct content.id)");
    }

    public long getTotalPages() {
        return entityManagerProvider.getEntityManager().createQuery("select count(content.id) " + CURRENT, Long.class)
                .setParameter("status", "current").getSingleResult();
    }

    public long getActiveSpaces() {
        return countInState("select count(distinct content.space.id)");
    }

    public long getTotalSpaces() {
        return entityManagerProvider.getEntityManager().createQuery("select count(space.id) from Space space", Long.class).getSingleResult();
    }

    /** The entry of that key, or null. */
    public Object getAnalyticsEntry(String key) {
        return bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, key);
    }

    /** The entry of that key as epoch milliseconds, or null when it is not a number. */
    public Long getTimestampAnalyticsEntry(String key) {
        Object value = getAnalyticsEntry(key);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private long countInState(String select) {
        return entityManagerProvider.getEntityManager().createQuery(select + IN_STATE, Long.class)
                .setParameter("stateKey", StateAccessor.CURRENT_STATE_KEY).setParameter("status", "current").getSingleResult();
    }
}
