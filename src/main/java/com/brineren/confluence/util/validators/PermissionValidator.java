package com.brineren.confluence.util.validators;

import com.atlassian.crowd.exception.ApplicationPermissionException;

import java.lang.annotation.Annotation;
import java.util.Collection;

/**
 * Checks that the signed-in user may call a REST endpoint, given the endpoint's annotations; throws when not.
 */
public interface PermissionValidator {
    void validate(Collection<Annotation> annotations, Long pageId) throws ApplicationPermissionException;

    void validate(Collection<Annotation> annotations) throws ApplicationPermissionException;
}
