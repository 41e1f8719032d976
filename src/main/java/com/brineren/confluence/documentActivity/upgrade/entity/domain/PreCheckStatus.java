package com.brineren.confluence.documentActivity.upgrade.entity.domain;

/**
 * Where a space's pre-check stands: never run, running, passed, failed, or cancelled by a user.
 */
public enum PreCheckStatus {
    NOT_RUN, IN_PROGRESS, SUCCESS, FAIL, CANCEL
}
