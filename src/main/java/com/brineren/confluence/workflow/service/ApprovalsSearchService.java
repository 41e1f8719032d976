/*
 * Reads, through the JPA entity manager, the distinct workflow state names recorded for the
 * current content of one space.
 */
package com.brineren.confluence.workflow.service;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.states.StateAccessor;

import java.util.List;

/**
 * Searches the workflow states stored on pages.
 */
public class ApprovalsSearchService
{
    /**
     * Joins the property entries to their content by entity id, keeps current content of the space
     * and entries under the state key, and returns each non-null value once, in ascending order.
     */
    private static final String SPACE_STATES = "select distinct propertySet.stringVal "
            + "from BucketPropertySetItem propertySet, ContentEntityObject content "
            + "where propertySet.entityId = content.id and content.space.key = :spaceKey "
            + "and content.contentStatus = 'current' and propertySet.key = :stateKey "
            + "and propertySet.stringVal is not null order by propertySet.stringVal";

    private final EntityManagerProvider entityManagerProvider;

    public ApprovalsSearchService(EntityManagerProvider entityManagerProvider)
    {
        this.entityManagerProvider = entityManagerProvider;
    }

    /** The states the space's current pages are in (stored beside each page's history), by name, each once. */
    public List<String> getSpaceStates(String spaceKey)
    {
        // A space with no such pages, or an unknown key, gives an empty list.
        return entityManagerProvider.getEntityManager().createQuery(SPACE_STATES, String.class)
                .setParameter("spaceKey", spaceKey).setParameter("stateKey", StateAccessor.CURRENT_STATE_KEY).getResultList();
    }
}
