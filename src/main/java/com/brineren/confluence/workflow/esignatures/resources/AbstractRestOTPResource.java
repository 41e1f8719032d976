/*
 * Base for the signing-token (OTP) REST resources. It follows the same command pattern as the
 * e-signatures base: an anonymous RestCommand declared inside the endpoint method, with execute
 * running validate and then doExecute. Beyond application gating and annotated permissions,
 * validate also requires the global credentials mode to differ from the "confluence" value.
 * doExecute may throw checked exceptions, which execute logs and turns into a JSON 500.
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
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestOTPResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractRestOTPResource.class);

    /**
     * execute looks for this prefix in the message to decide between 404 and 403.
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";
    protected final PermissionManager permissionManager;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Read on every validation, so a change to the credentials mode takes effect on the next
     * request.
     */
    protected final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    public AbstractRestOTPResource(PermissionManager permissionManager, WorkflowsFeatureManager workflowsFeatureManager, ESignaturesConfigurationManager eSignaturesConfigurationManager) {
        super();
        this.permissionManager = permissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
    }

    public abstract class RestCommand {

        protected boolean hasAnnotation(Class clazz){
            // Looks at both the resource class and the endpoint method, and needs the command to
            // be declared inside a method so getEnclosingMethod is not null.
            return !(null == getClass().getEnclosingClass().getAnnotation(clazz) && null == getClass().getEnclosingMethod().getAnnotation(clazz));
        }

        protected PermissionRequired getAnnotationIfExists(Method method){
            // The method-level annotation takes precedence over the class-level one, and inherited
            // class annotations are not seen.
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
            // Becomes true only when the full app is present, which skips the lite check.
            boolean first = false;
            if(hasAnnotation(WorkflowsAppRequired.class)){
                // The lite app check is only skipped when the full app is available
                first = validate = workflowsFeatureManager.isWorkflowsApp();
               
            }
            // Example: with both annotations and only the lite app, first is false, so validate
            // becomes true. With neither app, validate is false and the 404 path follows.
            if(!first && hasAnnotation(WorkflowsLiteAppRequired.class)){
                validate = workflowsFeatureManager.isWorkflowsLiteApp();
            }
            if(!validate){
                throw new ApplicationPermissionException(AbstractRestOTPResource.APPLICATION_PERMISSION_ERROR +
                        getClass().getEnclosingClass().getName()+":"+getClass().getEnclosingMethod().getName());
            }

            // Check the permissions
            PermissionRequired permissionRequired = getAnnotationIfExists(getClass().getEnclosingMethod());
            ConfluenceUser remoteUser = AuthenticatedUserThreadLocal.get();
            Object target = getValidationTarget();
            if(permissionRequired != null) {
                // Each listed permission is checked in order, and the first one that fails throws.
                for (String permissionName : permissionRequired.value()) {
                    if (!permissionManager.hasPermission(remoteUser, Permission.forName(permissionName), target)) {
                        throw new ApplicationPermissionException(remoteUser.getName() + " has no " + permissionName + " permission over " + target);
                    }
                }
            }
            // The mode check runs after the permission checks, so a caller without the required
            // permission gets that 403 first.
            final String credentialsType= eSignaturesConfigurationManager.getESignaturesCredentials();
            // Check the ESignaturesConfiguration, the ESignatures Credentials should not be in default confluence mode
            if(credentialsType ==null || credentialsType.equals(ESignatureCredentials.Credentials.CONFLUENCE.getValue())) {
                // This message lacks the gating prefix, so a disabled mode is reported as 403, not
                // 404.
                throw new ApplicationPermissionException("Signing Token Credentials are not enabled");
            }

            return this;
        }
        /**
         * Override this to scope permission checks to a particular object.
         */
        public Object getValidationTarget(){
            return PermissionManager.TARGET_APPLICATION;
        }
        public final Response execute() {
            try {
                return validate().doExecute();
            } catch (ApplicationPermissionException e) {
                // A message containing the prefix means application gating failed and gives 404.
                // Any other message means a permission or mode failure and gives 403.
                if(e.getMessage().contains(AbstractRestOTPResource.APPLICATION_PERMISSION_ERROR)){
                    return Response.status(404).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }else {
                    return Response.status(403).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            } catch (Exception e) {
                // The stack trace goes to the logger along with the message.
                log.error("Exception caught during signing token setup process", e);
                JSONObject jsonError = new JSONObject();
                jsonError.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                // The message is included when present, otherwise generic text is used.
                jsonError.put("message", e.getMessage() != null ? e.getMessage() : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(jsonError.toString())  // Convert the JSONObject to a string for the response body
                        .type(MediaType.APPLICATION_JSON)
                        .build();
            }
        }

        /**
         * May throw a checked exception, which execute's general catch turns into a 500.
         */
        public abstract Response doExecute() throws Exception;
    }

}
