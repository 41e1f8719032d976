/*
 * Answers each lookup by running one fixed HQL query from PageRestrictionWorkflowDB through the
 * provider's entity manager, binding the given space keys to the :spacekeys parameter. Each result
 * Tuple is turned into a ContentRestrictionWorkflowRecord through its builder. The two
 * direct-restriction lookups share a mapper that also reads the permission set type and the
 * ContentPermission's user and group. The two inherited lookups share a mapper that reads only id,
 * title, space key and state. The Tuple aliases read here must match the "as" aliases in the query
 * strings, or get throws. The provider is the only state kept.
 */
package com.brineren.confluence.workflow.accesor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.security.ContentPermission;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import com.brineren.confluence.workflow.accesor.entity.PageRestrictionWorkflowDB;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

/**
 * Provides access to the database to collect all the contents with restrictions that have an ongoing workflow.
 */
public class ContentRestrictionWorkflowRecordAccessorImpl implements ContentRestrictionWorkflowRecordAccessor {

    /**
     * Asked for an entity manager on every query call, so no query state is held between lookups.
     */
    private final EntityManagerProvider entityManagerProvider;

    public ContentRestrictionWorkflowRecordAccessorImpl(EntityManagerProvider entityManagerProvider ) {
        this.entityManagerProvider = entityManagerProvider;
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentRestrictionSpaceWorkflows(final List<String> spaceKeys) {
        // The space variant only returns content in spaces whose workflow template setting is
        // present and not disabled.
        return getPageRestrictionWorkflowRecords(PageRestrictionWorkflowDB.SQL_PAGE_RESTRICTION_WITH_WORKFLOW_SPACE, spaceKeys);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentRestrictionWorkflows(final List<String> spaceKeys) {
        // The ad hoc variant skips the space template check and instead requires an ad hoc
        // workflow property and no read acknowledgement on the content.
        return getPageRestrictionWorkflowRecords(PageRestrictionWorkflowDB.SQL_PAGE_WORKFLOW_NOT_READ_CONFIRMATION, spaceKeys);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionSpaceWorkflows(final List<String> spaceKeys) {
        return getPageInheritedRestrictionWorkflowRecords(PageRestrictionWorkflowDB.SQL_PAGE_INHERITED_RESTRICTION_WITH_WORKFLOW_SPACE, spaceKeys);
    }

    @Override
    public List<ContentRestrictionWorkflowRecord> findAllContentInheritedRestrictionWorkflows(final List<String> spaceKeys) {
        return getPageInheritedRestrictionWorkflowRecords(PageRestrictionWorkflowDB.SQL_PAGE_INHERITED_WORKFLOW_NOT_READ_CONFIRMATION, spaceKeys);
    }

    /**
     * Reads only the contentId, title, key and state aliases, because the inherited queries select
     * no permission. Every record is flagged as inherited and carries no type, user or group.
     */
    private List<ContentRestrictionWorkflowRecord> getPageInheritedRestrictionWorkflowRecords(final String hql, final List<String> spaceKeys) {
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(hql, Tuple.class);
        // The list is bound whole to the "in (:spacekeys)" clause, so one query covers every
        // requested space.
        query.setParameter("spacekeys", spaceKeys);
        return query.getResultList()
                .stream()
                .map(queryRecord ->
                        ContentRestrictionWorkflowRecord.builder()
                                .contentId((Long) queryRecord.get("contentId"))
                                .title((String) queryRecord.get("title"))
                                .spaceKey((String) queryRecord.get("key"))
                                .state((String) queryRecord.get("state"))
                                .inheritedRestrictions(true)
                                .build())
                .collect(Collectors.toList());
    }

    /**
     * Expects the query to select the ContentPermission entity under the alias "permission". Each
     * row is one permission, so a page with a user and a group restriction yields two records.
     */
    private List<ContentRestrictionWorkflowRecord> getPageRestrictionWorkflowRecords(String hql, List<String> spaceKeys) {
        final TypedQuery<Tuple> query = entityManagerProvider.getEntityManager().createQuery(hql, Tuple.class);
        query.setParameter("spacekeys", spaceKeys);
        return query.getResultList()
                .stream()
                .map(queryRecord ->
                        ContentRestrictionWorkflowRecord.builder()
                                .contentId((Long) queryRecord.get("contentId"))
                                .title((String) queryRecord.get("title"))
                                .spaceKey((String) queryRecord.get("key"))
                                .permissionType((String) queryRecord.get("type"))
                                .username(((ContentPermission) queryRecord.get("permission")).getUserSubject() == null ?
                                        null : ((ContentPermission) queryRecord.get("permission")).getUserSubject().getName())
                                .groupName(((ContentPermission) queryRecord.get("permission")).getGroupName())
                                .state((String) queryRecord.get("state"))
                                .inheritedRestrictions(false)
                                .build())
                .collect(Collectors.toList());
    }
}
