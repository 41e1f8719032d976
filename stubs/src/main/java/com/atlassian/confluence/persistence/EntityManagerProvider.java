// Stand-in for Confluence's EntityManagerProvider: the entity manager of the stand-in store.
package com.atlassian.confluence.persistence;

import javax.persistence.EntityManager;

public class EntityManagerProvider
{
    private final EntityManager entityManager;

    public EntityManagerProvider(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager()
    {
        return entityManager;
    }
}
