package com.brineren.confluence.readack.service;

import com.atlassian.confluence.persistence.EntityManagerProvider;

/**
 * Finds read confirmations: the content property com.brineren.workflow.read-ack on the pages that ask for them.
 */
public class ReadAckSearchService
{
    public static final String READ_ACK_KEY = "com.brineren.workflow.read-ack";

    private static final String SPACE_READ_ACK_COUNT = "select count(content.id) "
            + "from BucketPropertySetItem propertySet, ContentEntityObject content "
            + "where propertySet.entityId = content.id and content.space.key = :spaceKey "
            + "and content.contentStatus = 'current' and propertySet.key = :readAckKey";

    private final EntityManagerProvider entityManagerProvider;

    public ReadAckSearchService(EntityManagerProvider entityManagerProvider)
    {
        this.entityManagerProvider = entityManagerProvider;
    }

    /** Whether a current page of the space asks for read confirmations. */
    public boolean spaceHasReadAck(String spaceKey)
    {
        return entityManagerProvider.getEntityManager().createQuery(SPACE_READ_ACK_COUNT, Long.class)
                .setParameter("spaceKey", spaceKey).setParameter("readAckKey", READ_ACK_KEY).getSingleResult() > 0;
    }
}
