package com.brineren.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.states.StateAccessor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import javax.persistence.TypedQuery;

/**
 * Finds the content that is in a workflow: the current pages and blog posts with a current state (stored beside
 * their workflow history), as far as the signed-in user may view them.
 */
public class ContentReportingService
{
    private static final String PAGES_WITH_STATE = "select content from AbstractPage content, BucketPropertySetItem propertySet "
            + "where propertySet.entityId = content.id and content.space.key = :spaceKey "
            + "and content.contentStatus = 'current' and propertySet.key = :stateKey and propertySet.stringVal is not null";

    private final EntityManagerProvider entityManagerProvider;
    private final PermissionManager permissionManager;

    public ContentReportingService(EntityManagerProvider entityManagerProvider, PermissionManager permissionManager)
    {
        this.entityManagerProvider = entityManagerProvider;
        this.permissionManager = permissionManager;
    }

    /** The space's viewable pages in one of the states (in any state when none is given), by title. */
    public List<AbstractPage> getPagesInStates(String spaceKey, Collection<String> states)
    {
        TypedQuery<AbstractPage> query = entityManagerProvider.getEntityManager().createQuery(PAGES_WITH_STATE
                + (states.isEmpty() ? "" : " and propertySet.stringVal in (:states)") + " order by content.title", AbstractPage.class)
                .setParameter("spaceKey", spaceKey).setParameter("stateKey", StateAccessor.CURRENT_STATE_KEY);
        if (!states.isEmpty())
            query.setParameter("states", states);
        return query.getResultList().stream()
                .filter(page -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
                .collect(Collectors.toList());
    }
}
