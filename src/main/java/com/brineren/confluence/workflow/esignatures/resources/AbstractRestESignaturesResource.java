/*
 * Base for the admin e-signature REST resources. Each endpoint creates an anonymous RestCommand
 * inside its own method and calls execute, which runs validate and then doExecute. validate finds
 * its annotations by reflection on the command's enclosing class and enclosing method, so a
 * command only works when it is declared inside the endpoint method. Failed application gating
 * maps to 404, a failed user permission maps to 403, and any other exception becomes a JSON 500.
 */
package com.brineren.confluence.workflow.esignatures.resources;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public abstract class AbstractRestESignaturesResource {

    /**
     * This prefix also serves as a marker: execute searches the message for it to choose 404 over
     * 403.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";
    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    public AbstractRestESignaturesResource(PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager) {
        super();
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public abstract class RestCommand {

        protected boolean hasAnnotation(Class clazz){
            // True when either the resource class or the endpoint method carries the annotation.
            // For a command not declared inside a method, getEnclosingMethod is null.
            return !(null == getClass().getEnclosingClass().getAnnotation(clazz) && null == getClass().getEnclosingMethod().getAnnotation(clazz));
        }

        protected PermissionRequired getAnnotationIfExists(Method method){
            // An annotation on the method wins. Otherwise the declaring class is used, and
            // getDeclaredAnnotation ignores annotations inherited from superclasses.
            PermissionRequired permissionRequired = method.getAnnotation(PermissionRequired.class);
            if(permissionRequired != null){
                return permissionRequired;
            }
            // If the method has no PermissionRequired annotation, check into the resource's class
            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        protected RestCommand validate() throws ApplicationPermissionException {
            // First check if the user asks for a service that is excluded for its current application
            boolean validate = true;
            // Set only when the full-app check ran and passed, so a licensed full app is never
            // then rejected by the lite check.
            boolean first = false;
            if(hasAnnotation(WorkflowsAppRequired.class)){
                // The lite app check is only skipped when the full app is available
                first = validate = workflowsFeatureManager.isWorkflowsApp();
               
            }
            // Example with both annotations: full app present gives first=true and the lite check
            // is skipped. Full app absent but lite present gives validate=true. Neither present
            // gives validate=false, which throws below. With only the lite annotation, validate is
            // simply isWorkflowsLiteApp.
            if(!first && hasAnnotation(WorkflowsLiteAppRequired.class)){
                validate = workflowsFeatureManager.isWorkflowsLiteApp();
            }
            if(!validate){
                throw new ApplicationPermissionException(AbstractRestESignaturesResource.APPLICATION_PERMISSION_ERROR +
                        getClass().getEnclosingClass().getName()+":"+getClass().getEnclosingMethod().getName());
            }

            // Check the permissions
            PermissionRequired permissionRequired = getAnnotationIfExists(getClass().getEnclosingMethod());
            ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
            Object target = getValidationTarget();
            if(permissionRequired != null) {
                // Every permission named in the annotation must pass against the target, and the
                // first one that fails throws.
                for (String permissionName : permissionRequired.value()) {
                    if (!permissionManager.hasPermission(remoteUser, Permission.forName(permissionName), target)) {
                        throw new ApplicationPermissionException(remoteUser.getName() + " has no " + permissionName + " permission over " + target);
                    }
                }
            }
            return this;
        }
        /**
         * Subclasses can override this to check permissions against a specific object instead of
         * the whole application.
         */
        public Object getValidationTarget(){
            return PermissionManager.TARGET_APPLICATION;
        }
        public final Response execute() {
            try {
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                // Messages carrying the gating prefix become 404, so an unlicensed feature looks
                // absent. Every other permission failure becomes 403.
                if(e.getMessage().contains(AbstractRestESignaturesResource.APPLICATION_PERMISSION_ERROR)){
                    // The message is escaped as HTML4 entities before it is returned as the body.
                    return Response.status(404).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }else {
                    return Response.status(403).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject jsonError = new JSONObject();
                jsonError.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                // A null exception message falls back to generic text, so the JSON always has both
                // fields.
                jsonError.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(jsonError.toString())  // Convert the JSONObject to a string for the response body
                        .type(MediaType.APPLICATION_JSON)
                        .build();
            }
        }

        /**
         * Runs only after validate returns without throwing.
         */
        public abstract Response doExecute();
    }

}
