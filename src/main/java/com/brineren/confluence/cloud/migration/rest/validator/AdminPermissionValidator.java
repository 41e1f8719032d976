/*
 * Checks the current thread's Confluence user against application-level permissions. validate
 * takes the user from AuthenticatedUserThreadLocal and passes it, with the call's annotations, to
 * hasPermission. That method first demands each permission named by a PermissionRequired
 * annotation and then the ADMINISTER permission. Any missing permission ends in
 * ApplicationPermissionException.
 */
package com.brineren.confluence.cloud.migration.rest.validator;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.util.validators.PermissionValidator;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;

import java.lang.annotation.Annotation;
import java.util.Collection;

public class AdminPermissionValidator implements PermissionValidator {

    private final PermissionManager permissionManager;

    public AdminPermissionValidator(final PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void validate(final Collection<Annotation> annotations, final Long pageId) throws ApplicationPermissionException {
    }

    @Override
    public void validate(final Collection<Annotation> annotations) throws ApplicationPermissionException {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (!hasPermission(annotations, user)) {
            throw new ApplicationPermissionException("Forbidden: The user has no admin permission on the application.");
        }

    }

    private boolean hasPermission(final Collection<Annotation> annotations, final ConfluenceUser user) throws ApplicationPermissionException {
        // Only the first PermissionRequired annotation counts. When there is none, only the admin
        // check below applies.
        final PermissionRequired annotation = (PermissionRequired) annotations.stream().filter(a -> a.annotationType().equals(PermissionRequired.class))
                .findFirst().orElse(null);

        if(annotation != null) {
            for (final String permission : annotation.value()) {
                // A missing named permission throws here, with the user's name in the message. So
                // the generic Forbidden message in validate is reached only when every named
                // permission passes but ADMINISTER does not.
                if(!permissionManager.hasPermission(user, Permission.forName(permission), PermissionManager.TARGET_APPLICATION)) {
                    throw new ApplicationPermissionException(user.getName() + " has no " + permission
                            + " permission over " + PermissionManager.TARGET_APPLICATION);
                }
            }
        }

        // Reaching this line means all named permissions passed. A false result here makes
        // validate throw.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }
}
