/*
 * Base for the REST endpoints, which run each call through a RestCommand: execute calls validate,
 * then doExecute, and turns a RuntimeException into a 500 JSON body. validate checks the app
 * annotations through WorkflowsFeatureManager, then validateTarget, then each permission named by
 * PermissionRequired against getValidationTarget. RestSpaceCommand overrides both target hooks:
 * validateTarget looks up and stores the space, which the permission check then uses as its
 * target.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;

import java.lang.annotation.Annotation;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the workflow REST resources. Each endpoint creates its RestCommand as an anonymous class inside the endpoint
 * method, so that the app and permission annotations of the resource and of the endpoint are found. A refused call
 * answers 404 when the app is missing, 403 when a permission is missing; a space command answers 400 without a space
 * key and 404 for an unknown space.
 */
public abstract class AbstractRestResource
{
    private static final Logger log = LoggerFactory.getLogger(AbstractRestResource.class);
    /**
     * Start of the 404 text when the required app is missing; the enclosing class and method names
     * follow.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final WorkflowMarkupManager workflowMarkupManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    protected AbstractRestResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                                   WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager)
    {
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /** A workflow operation that failed: 400 with an error message. */
    protected Response handleException(com.brineren.workflow.WorkflowException e)
    {
        // The exception text is HTML-escaped because it goes into the html field of a closeable
        // error message.
        Message message = new Message();
        message.type = "Error";
        message.closeable = true;
        message.title = "The workflow settings were not changed";
        message.html = StringEscapeUtils.escapeHtml4(e.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.APPLICATION_JSON).build();
    }

    public abstract class RestCommand
    {
        /**
         * The object permissions are checked against: the application, unless a subclass overrides
         * it.
         */
        public Object getValidationTarget()
        {
            return PermissionManager.TARGET_APPLICATION;
        }

        /** Null while the call may go on, else the answer that refuses it. */
        protected Response validate()
        {
            // When both app annotations are present, either app is enough.
            boolean allowed = true;
            // With both annotations, an available full app sets fullApp and the Lite check is
            // skipped; otherwise the Lite app decides. With neither annotation, allowed stays
            // true.
            boolean fullApp = false;
            if (hasAnnotation(WorkflowsAppRequired.class))
                fullApp = allowed = workflowsFeatureManager.isWorkflowsApp();
            if (!fullApp && hasAnnotation(WorkflowsLiteAppRequired.class))
                allowed = workflowsFeatureManager.isWorkflowsLiteApp();
            if (!allowed)
                return refuse(Response.Status.NOT_FOUND, APPLICATION_PERMISSION_ERROR
                        + getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
            // The target is checked before the permissions because a space command's
            // getValidationTarget returns the space that this step looks up.
            Response refusal = validateTarget();
            if (refusal != null)
                return refusal;
            // An annotation on the endpoint method replaces the one on the resource class rather
            // than adding to it.
            PermissionRequired permissionRequired = getClass().getEnclosingMethod().getAnnotation(PermissionRequired.class);
            if (permissionRequired == null)
                permissionRequired = getClass().getEnclosingClass().getAnnotation(PermissionRequired.class);
            // The user is null for an anonymous call; it goes to hasPermission as is and is named
            // Anonymous in the refusal.
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            if (permissionRequired != null)
            {
                // Every named permission must hold; the first one missing answers 403.
                for (String permissionName : permissionRequired.value())
                {
                    if (!permissionManager.hasPermission(user, Permission.forName(permissionName), getValidationTarget()))
                        return refuse(Response.Status.FORBIDDEN, (user == null ? "Anonymous" : user.getName()) + " has no "
                                + permissionName + " permission over " + getValidationTarget());
                }
            }
            return null;
        }

        /** Null when the target of the call exists, else the answer that refuses it. */
        protected Response validateTarget()
        {
            return null;
        }

        /**
         * Final, so every command runs validate before doExecute; only a RuntimeException is
         * caught, logged and answered as 500 with its message.
         */
        public final Response execute()
        {
            Response refusal = validate();
            if (refusal != null)
                return refusal;
            try
            {
                return doExecute();
            }
            catch (RuntimeException e)
            {
                log.error("The workflow REST call failed", e);
                JSONObject error = new JSONObject().put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
                        .put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            }
        }

        public abstract Response doExecute();

        /**
         * An annotation counts when it is on either the resource class or the endpoint method;
         * getEnclosingMethod is null for a command class not declared inside a method.
         */
        private boolean hasAnnotation(Class<? extends Annotation> annotation)
        {
            return getClass().getEnclosingClass().getAnnotation(annotation) != null
                    || getClass().getEnclosingMethod().getAnnotation(annotation) != null;
        }

        /**
         * The message is HTML-escaped and sent as plain text.
         */
        private Response refuse(Response.Status status, String message)
        {
            return Response.status(status).entity(StringEscapeUtils.escapeHtml4(message)).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /** A call on the space of the given key: the space is the target of the permission checks. */
    public abstract class RestSpaceCommand extends RestCommand
    {
        private final String spaceKey;
        /**
         * Null until validateTarget finds the space for spaceKey.
         */
        private Space space;

        protected RestSpaceCommand(String spaceKey)
        {
            this.spaceKey = spaceKey;
        }

        @Override
        public Object getValidationTarget()
        {
            return space;
        }

        @Override
        protected Response validateTarget()
        {
            // A blank key answers 400 before any lookup; an unknown key answers 404 with the key
            // HTML-escaped.
            if (StringUtils.isBlank(spaceKey))
                return Response.status(Response.Status.BAD_REQUEST).entity("No space key was given").type(MediaType.TEXT_PLAIN).build();
            space = spaceManager.getSpace(spaceKey);
            if (space == null)
                return Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4("There is no space " + spaceKey))
                        .type(MediaType.TEXT_PLAIN).build();
            return null;
        }
    }
}
