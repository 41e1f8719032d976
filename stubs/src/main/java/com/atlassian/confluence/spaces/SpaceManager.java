// Stand-in for Confluence's SpaceManager: the spaces of the stand-in store.
package com.atlassian.confluence.spaces;

import java.util.List;
import javax.persistence.EntityManager;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Queries spaces through the entity manager, each query in its own transaction; an unknown key
 * gives null.
 */
public class SpaceManager
{
    private final EntityManager entityManager;
    private final TransactionTemplate transactionTemplate;

    public SpaceManager(EntityManager entityManager, PlatformTransactionManager transactionManager)
    {
        this.entityManager = entityManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /** The space of that key, or null when there is none. */
    public Space getSpace(String key)
    {
        return transactionTemplate.execute(status -> entityManager.createQuery("from Space where key = :key", Space.class)
                .setParameter("key", key).getResultStream().findFirst().orElse(null));
    }

    public List<Space> getAllSpaces()
    {
        return transactionTemplate.execute(status -> entityManager.createQuery("from Space order by key", Space.class).getResultList());
    }
}
