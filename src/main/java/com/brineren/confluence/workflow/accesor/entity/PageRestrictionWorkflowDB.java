/*
 * Holds HQL query strings as constants and cannot be instantiated. Each query takes content whose
 * 'metadata.awpState' property is non-null as the workflow state and returns it under the alias
 * "state", except the read confirmation query, which has no state column. The four queries with a
 * :spacekeys parameter are the ones run by the accessor. Direct-restriction queries join
 * ContentPermissionSet and ContentPermission and return one row per permission. Inherited queries
 * instead join content.ancestors and keep ancestors that hold a View permission set with at least
 * one permission in the same space.
 */
package com.brineren.confluence.workflow.accesor.entity;

/**
 * The query records the information that will be used to collect the pages whose restrictions contain an ongoing workflow.
 */

public class PageRestrictionWorkflowDB {
    /**
     * Private, so the class only serves as a holder for the constants.
     */
    private PageRestrictionWorkflowDB() {
    }

    /**
     * Links a space to its Bandana record by matching the record's context to the space key. Only
     * keys containing the template marker count, and only values without 'disabled=true'. Only
     * 'current' content is returned. A page with two permission sets holding three permissions in
     * total gives three rows.
     */
    public static final String SQL_PAGE_RESTRICTION_WITH_WORKFLOW_SPACE = "select content.id as contentId, content.title as title, " +
        "space.key as key, permissionSet.type as type, permission as permission, " +
        "contentProperty.stringVal as state from ConfluenceBandanaRecord bandana, " +
        "Space space, ContentEntityObject content, ContentPermissionSet permissionSet, ContentPermission permission, BucketPropertySetItem contentProperty " +
        "where bandana.key like '%com.brineren.workflow.production.template%' " +
        "and bandana.context = space.key " +
        "and content.space.id = space.id " +
        "and contentProperty.entityId = content.id " +
        "and content.id = permissionSet.owningContent.id " +
        "and permissionSet.id = permission.owningSet.id " +
        "and content.contentStatus = 'current' " +
        "and bandana.value not like '%disabled=true%' " +
        "and contentProperty.key = 'metadata.awpState' " +
        "and contentProperty.stringVal is not null " +
        "and space.key in (:spacekeys)";

    /**
     * Because it joins over ancestors, a page with two View-restricted ancestors appears once per
     * matching ancestor, so callers may get duplicate records for one page. Ancestors whose View
     * set holds no permission rows do not match.
     */
    public static final String SQL_PAGE_INHERITED_RESTRICTION_WITH_WORKFLOW_SPACE = "select content.id as contentId, content.title as title, " +
        "space.key as key, contentProperty.stringVal as state from ConfluenceBandanaRecord bandana, " +
        "Space space, ContentEntityObject content, BucketPropertySetItem contentProperty join content.ancestors a " +
        "where bandana.key like '%com.brineren.workflow.production.template%' " +
        "and bandana.context = space.key " +
        "and content.space.id = space.id " +
        "and contentProperty.entityId = content.id " +
        "and content.contentStatus = 'current' " +
        "and bandana.value not like '%disabled=true%' " +
        "and contentProperty.key = 'metadata.awpState' " +
        "and contentProperty.stringVal is not null " +
        "and a.id in (Select c.id from ContentEntityObject c, ContentPermissionSet permissionSet, ContentPermission permission " +
        "where c.id = permissionSet.owningContent.id " +
        "and permissionSet.id = permission.owningSet.id " +
        "and c.space.id = space.id " +
        "and permissionSet.type = 'View') " +
        "and space.key in (:spacekeys) ";

    /**
     * Has no Bandana or content status check. A page qualifies when it has some property key
     * containing the ad hoc marker and no 'com.brineren.workflow.read-ack' property.
     */
    public static final String SQL_PAGE_WORKFLOW_NOT_READ_CONFIRMATION = "Select content.id as contentId, content.title as title, " +
        "content.space.key as key, permissionSet.type as type, permission as permission," +
        " contentProperty.stringVal as state from BucketPropertySetItem contentProperty, ContentEntityObject content, ContentPermissionSet permissionSet, ContentPermission permission " +
        "where content.id = contentProperty.entityId " +
        "and content.id = permissionSet.owningContent.id " +
        "and permissionSet.id = permission.owningSet.id " +
        "and contentProperty.key = 'metadata.awpState' " +
        "and contentProperty.stringVal is not null " +
        "and content.id not in (Select aPropertyEntry.entityId from BucketPropertySetItem aPropertyEntry where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
        "and content.id in (Select bPropertyEntry.entityId from BucketPropertySetItem bPropertyEntry where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
        "and content.space.key in (:spacekeys)";

    /**
     * Combines the ad hoc and read acknowledgement filters of the direct query with the ancestor
     * View check of the inherited space query. Restricted ancestors are compared against the
     * page's own space.
     */
    public static final String SQL_PAGE_INHERITED_WORKFLOW_NOT_READ_CONFIRMATION = "Select content.id as contentId, content.title as title, " +
        "content.space.key as key, contentProperty.stringVal as state from BucketPropertySetItem contentProperty, ContentEntityObject content join content.ancestors a " +
        "where content.id = contentProperty.entityId " +
        "and contentProperty.key = 'metadata.awpState' " +
        "and contentProperty.stringVal is not null " +
        "and content.id not in (Select aPropertyEntry.entityId from BucketPropertySetItem aPropertyEntry where aPropertyEntry.key = 'com.brineren.workflow.read-ack') " +
        "and content.id in (Select bPropertyEntry.entityId from BucketPropertySetItem bPropertyEntry where bPropertyEntry.key like '%com.brineren.workflow.adhoc.%') " +
        "and a.id in (Select c.id from ContentEntityObject c, ContentPermissionSet permissionSet, ContentPermission permission " +
        "where c.id = permissionSet.owningContent.id " +
        "and permissionSet.id = permission.owningSet.id " +
        "and c.space.id = content.space.id " +
        "and permissionSet.type = 'View') " +
        "and content.space.key in (:spacekeys)";

    /**
     * The inverse of the read acknowledgement filter: it keeps pages that do have the read-ack
     * property. It takes no parameter and no space filter and selects no state. Each page repeats
     * once per ad hoc property times per permission.
     */
    public static final String SQL_PAGE_READ_CONFIRMATION_WORKFLOW = "Select content.id as contentId, content.title as title, space.key as key," +
        " permissionSet.type as type, permission as permission from BucketPropertySetItem contentProperty, " +
        "ContentEntityObject content, ContentPermissionSet permissionSet, ContentPermission permission, Space space " +
        "where contentProperty.key like '%com.brineren.workflow.adhoc.%' " +
        "and content.id = contentProperty.entityId " +
        "and content.id = permissionSet.owningContent.id " +
        "and content.space.id = space.id " +
        "and permissionSet.id = permission.owningSet.id " +
        "and content.id in (Select aPropertyEntry.entityId from BucketPropertySetItem aPropertyEntry where aPropertyEntry.key = 'com.brineren.workflow.read-ack') ";
}
