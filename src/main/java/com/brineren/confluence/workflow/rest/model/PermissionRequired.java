package com.brineren.confluence.workflow.rest.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The permissions (names of Permission, e.g. "ADMINISTER") a REST resource or endpoint needs; every one of them must be held.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PermissionRequired
{
    String[] value();
}
